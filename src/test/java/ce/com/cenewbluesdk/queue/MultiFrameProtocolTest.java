package ce.com.cenewbluesdk.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.entity.QueueSendData;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: MultiFrameProtocol logs through android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class MultiFrameProtocolTest {
  private final MultiFrameProtocol p = new MultiFrameProtocol(1);

  /** A frame: the hex bytes, zero-padded to len. */
  private static byte[] f(String hex, int len) {
    String s = hex.replace(" ", "");
    byte[] out = new byte[len];
    for (int i = 0; i < s.length() / 2; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return out;
  }

  private static byte[] seq(int from, int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
    return b;
  }

  private static byte[] cont(String header, byte[] payload) {
    byte[] frame = f(header, 20);
    System.arraycopy(payload, 0, frame, 4, 16);
    return frame;
  }

  @Test
  public void reassemblesFramesAndDropsAPartialMessage() {
    assertNull(p.Analysis(f("01 02 38 20 01 20 34 12", 20)));
    assertNull(p.Analysis(cont("01 02 38 21", seq(0, 16))));
    CEDevData d = p.Analysis(cont("01 02 38 22", seq(16, 16)));
    assertEquals(-10001, d.getCmd());
    assertEquals(0x38, d.getDataType());
    assertArrayEquals(seq(0, 32), d.getData());
    assertTrue(p.dataHashMap.isEmpty());

    // removeMapData drops what was gathered: the last frame then completes a message of its own 16 bytes.
    assertNull(p.Analysis(f("01 02 38 20 01 20 34 12", 20)));
    assertNull(p.Analysis(cont("01 02 38 21", seq(0, 16))));
    p.removeMapData(0x38);
    assertArrayEquals(seq(16, 16), p.Analysis(cont("01 02 38 22", seq(16, 16))).getData());
  }

  @Test
  public void singleFramesGiveTheAckOrAReplyMarker() {
    CEDevData ack = p.Analysis(f("01 05 10 00 00 00 00 00 02", 9));
    assertEquals(-99, ack.getCmd());
    assertArrayEquals(new byte[] {-102}, ack.getData());
    CEDevData other = p.Analysis(f("01 03 11 00 00 00 00 00 07", 20));
    assertEquals(-10001, other.getCmd());
    assertEquals(0, other.getData().length);

    byte[] statuses = {0, 1, 2, 3, 4, 9};
    byte[] codes = {-101, -100, -102, -103, -104, -100};
    for (int i = 0; i < statuses.length; i++) assertEquals(codes[i], p.convertACK(statuses[i])[0]);
  }

  @Test
  public void rejectsShortFramesAndIndexesPastTheTotal() {
    assertNull(p.Analysis(null));
    assertNull(p.Analysis(f("01 02 38", 3)));
    assertNull(p.Analysis(f("01 02 38 20 01 20 34", 7)));
    // A too-short ACK drops its entry.
    assertNull(p.Analysis(f("01 05 10 00 00 00 00 00", 8)));
    assertFalse(p.dataHashMap.containsKey(0x10));
    // Current index 3 past total 2: nothing, but the entry stays.
    assertNull(p.Analysis(f("01 02 20 23", 20)));
    assertTrue(p.dataHashMap.containsKey(0x20));
    // A continuation frame must carry all 16 bytes.
    assertNull(p.Analysis(f("01 02 21 21", 19)));
    assertNull(p.dataHashMap.get(0x21).getData());
  }

  @Test
  public void aMessagePastTwoHundredFortyBytesIsDropped() {
    // Total 15, frame 1 sent again and again: the 16th would pass 240 bytes.
    for (int i = 0; i < 15; i++) assertNull(p.Analysis(cont("01 02 22 F1", seq(i, 16))));
    assertEquals(240, p.dataHashMap.get(0x22).getData().length);
    assertNull(p.Analysis(cont("01 02 22 F1", seq(0, 16))));
    assertFalse(p.dataHashMap.containsKey(0x22));
  }

  @Test
  public void buildsOutgoingFramesThatReassemble() {
    CEDevData d = new CEDevData();
    d.setCmd(0x02);
    d.setDataType(0x38);
    d.setItemNumber(1);
    d.setItemL(9);
    d.setData("123456789".getBytes(StandardCharsets.US_ASCII));
    // Frame 0: item number and length, then the CRC-16/CCITT-FALSE of the data (0x29B1) low byte first.
    assertArrayEquals(f("01 02 38 10 01 09 B1 29", 20), p.getSendData(d).getSendData());
    d.setCurrentIndex(1);
    byte[] last = p.getSendData(d).getSendData();
    assertArrayEquals(f("01 02 38 11 31 32 33 34 35 36 37 38 39", 20), last);

    assertNull(p.Analysis(f("01 02 38 10 01 09 B1 29", 20)));
    assertArrayEquals(Arrays.copyOfRange(last, 4, 20), p.Analysis(last).getData());

    // The reply marker goes out as command 5 with total 0 and queue index 5; command 4 is header only.
    d.setCmd(-10001);
    d.setCurrentIndex(0);
    QueueSendData reply = p.getSendData(d);
    assertArrayEquals(f("01 05 38 00", 20), reply.getSendData());
    assertEquals(5, reply.getIndex());
    d.setCmd(0x04);
    assertArrayEquals(f("01 04 38 10", 20), p.getSendData(d).getSendData());
  }
}
