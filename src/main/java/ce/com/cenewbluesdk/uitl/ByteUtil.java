/*
 * Little-endian byte helpers.
 */
package ce.com.cenewbluesdk.uitl;

public class ByteUtil {

    /**
     * Two bytes, low byte first, as a signed 16-bit value: FF 7F gives 32767 and 00 80 gives -32768.
     */
    public static int byte2ToInt2(byte[] bytes) {
        // The short cast supplies the sign: 34 12 gives 4660. Only the first two bytes are read,
        // and a shorter array throws.
        return (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
    }
}
