package com.caltenex.util;

/**
 * Byte helpers for the ring's frames. Multi-byte values in payloads are little-endian.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** True for null or no bytes. */
    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /** The unsigned 16-bit value of a high and a low byte. */
    public static int combine(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** Four bytes, little-endian, as an int. */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** The GoMore EUID bytes as upper-case hex. */
    public static String toEuid(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }
}
