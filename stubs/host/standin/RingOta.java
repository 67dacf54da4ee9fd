// Stand-in for the ring's update side (part of the stand-in ring, a device: a plain stand-in): Ring.java
// hands it the app's writes on the OTA characteristic (GattConstants.OTA_CHARACTERISTIC_UUID) and it
// answers on the same characteristic, as OtaManager's packets ask:
//   01 size crc32 -> enters update mode, 01 00 (01 01 for an empty image)
//   02 offset data -> keeps the bytes when they go on where it stands, 02 <next offset> (20 ms a packet)
//   03 -> checks the size and the CRC-32: 03 00 and installs the image (the ring's "firmware" becomes the
//         version of the image's first line "version=…"), else 03 01
//   04 -> leaves update mode
// Numbers are little-endian u32. Each step is printed as "ring MAC ota …".
package standin;

import android.os.Handler;
import android.os.Looper;
import com.caltenex.constant.GattConstants;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

final class RingOta {
  private static final Map<Ring.Device, RingOta> RINGS = new WeakHashMap<>();
  private static final long PACKET_MS = 20;
  private static final long START_MS = 200;

  private final Ring.Device ring;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private byte[] image;
  private long crc;
  private int received;

  private RingOta(Ring.Device ring) {
    this.ring = ring;
  }

  /** A write the app made on a characteristic of the OTA service. */
  static void written(Ring.Device ring, UUID characteristic, byte[] value) {
    if (GattConstants.OTA_CHARACTERISTIC_UUID.equals(characteristic) && value.length > 0) {
      RINGS.computeIfAbsent(ring, RingOta::new).packet(value);
    }
  }

  private void packet(byte[] v) {
    switch (v[0]) {
      case 1:
        int size = v.length >= 9 ? (int) u32(v, 1) : 0;
        if (size <= 0) {
          answer(START_MS, 1, 1);
          return;
        }
        image = new byte[size];
        crc = u32(v, 5);
        received = 0;
        ring.host.print("ring " + ring.mac + " ota: update mode, image of " + size + " bytes");
        answer(START_MS, 1, 0);
        break;
      case 2:
        if (image == null || v.length < 5) return;
        if (u32(v, 1) == received) {
          int length = Math.min(v.length - 5, image.length - received);
          System.arraycopy(v, 5, image, received, length);
          received += length;
        }
        byte[] next = new byte[5];
        next[0] = 2;
        for (int i = 0; i < 4; i++) next[1 + i] = (byte) (received >> (8 * i));
        answer(PACKET_MS, next);
        break;
      case 3:
        if (image == null) return;
        install();
        break;
      case 4:
        if (image != null) ring.host.print("ring " + ring.mac + " ota: aborted at " + received + " of " + image.length + " bytes");
        image = null;
        break;
      default:
        break;
    }
  }

  private void install() {
    CRC32 check = new CRC32();
    check.update(image, 0, received);
    boolean ok = received == image.length && check.getValue() == crc;
    String first = new String(image, 0, received, StandardCharsets.UTF_8).split("\n", 2)[0];
    if (ok && first.startsWith("version=")) {
      try {
        ring.readings.put("firmware", first.substring("version=".length()));
      } catch (org.json.JSONException e) {
        throw new IllegalStateException(e);
      }
    }
    ring.host.print("ring " + ring.mac + " ota: " + received + " of " + image.length + " bytes, "
        + (ok ? "crc ok, firmware " + ring.readings.optString("firmware") : "crc or size wrong, image refused"));
    image = null;
    answer(PACKET_MS, 3, ok ? 0 : 1);
  }

  private void answer(long delayMs, int... bytes) {
    byte[] v = new byte[bytes.length];
    for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
    answer(delayMs, v);
  }

  private void answer(long delayMs, byte[] v) {
    handler.postDelayed(() -> ring.tell(GattConstants.OTA_SERVICE_UUID, GattConstants.OTA_CHARACTERISTIC_UUID, v), delayMs);
  }

  private static long u32(byte[] v, int at) {
    long value = 0;
    for (int i = 0; i < 4; i++) value |= (v[at + i] & 0xFFL) << (8 * i);
    return value;
  }
}
