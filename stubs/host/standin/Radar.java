// Stand-in for the sleep radar (a device: a plain stand-in), on Robolectric's Bluetooth shadows. Each
// radar advertises under the MAC and name the input gives (flags, name and, unless "advertiseService"
// is false, the radar's 128-bit service UUID), offers the radar's GATT service (write 6e400002, notify
// 6e400003 with its CCCD) and takes the app's writes. Once notifications are on (CCCD 01 00) and the
// handshake 55 AA AB 00 0D 0A is in, it sends every "period" ms of the app's clock a vitals frame
// (55 AA A1 inBed breath heart turnsHi turnsLo signal alarm, 0 to byte 19) and a waveform frame (bytes
// 1-9 breath samples, 11-19 heart samples: from "breathWave"/"heartWave" in turn, else a sine at the
// breath/heart rate). Lines:
//   radar AA:BB:CC:DD:EE:01 {"name":"HPM_RADAR","rssi":-58,"inBed":true,"breath":14,"heart":62,
//         "turns":0,"signal":80,"alarm":0,"breathWave":[120,140],"heartWave":[100,160],"period":1000}
//   radar AA:BB:CC:DD:EE:01 set {"heart":70}     changes readings ("inRange":false: connects fail, status 133)
//   radar AA:BB:CC:DD:EE:01 drop                 drops the link (status 8)
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

final class Radar implements StandIn {
  static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  static final byte[] HANDSHAKE = {0x55, (byte) 0xAA, (byte) 0xAB, 0x00, 0x0D, 0x0A};

  private final Map<String, Device> radars = new LinkedHashMap<>();
  private HostSession host;

  @Override
  public void line(HostSession host, String[] w) throws Exception {
    if (this.host != host) {
      // A new session (a new test) starts with no radars around.
      radars.clear();
      this.host = host;
    }
    String mac = HostSession.text(w[1]).toUpperCase(Locale.US);
    Device d = radars.get(mac);
    if (w.length > 2 && w[2].equals("set") && d != null) {
      JSONObject change = new JSONObject(w[3]);
      for (Iterator<String> k = change.keys(); k.hasNext(); ) {
        String key = k.next();
        d.readings.put(key, change.get(key));
      }
    } else if (w.length > 2 && w[2].equals("drop") && d != null) {
      d.drop(8);
    } else if (w.length > 2 && w[2].startsWith("{")) {
      if (d != null) d.drop(8);
      radars.put(mac, new Device(host, mac, new JSONObject(w[2])));
    } else {
      throw new IllegalArgumentException("unknown line: " + String.join(" ", w) + (d == null ? " (no such radar)" : ""));
    }
  }

  private static final class Device {
    final HostSession host;
    final String mac;
    final JSONObject readings;
    final BluetoothDevice device;
    /**
     * The radar's own calls into the app (link up, frames) run on the main looper through this
     * handler. On Android, GATT callbacks run on a Bluetooth binder thread unless connectGatt was
     * given a Handler.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic tx;
    boolean notifying;
    boolean streaming;
    int frame;

    Device(HostSession host, String mac, JSONObject readings) {
      this.host = host;
      this.mac = mac;
      this.readings = readings;
      device = Phone.advertise(host, mac, readings, advertisement(), this::connect);
    }

    private byte[] advertisement() {
      ByteArrayOutputStream ad = new ByteArrayOutputStream();
      ad.write(new byte[] {2, 0x01, 0x06}, 0, 3);
      String name = readings.optString("name", "");
      if (!name.isEmpty()) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
      }
      if (readings.optBoolean("advertiseService", true)) {
        ad.write(17);
        ad.write(0x07);
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (long half : halves) {
          for (int i = 0; i < 8; i++) ad.write((int) (half >>> (8 * i)));
        }
      }
      return ad.toByteArray();
    }

    /** The app's connectGatt: answers with the radar's service tree and a link up, or status 133 when out of range. */
    private void connect(BluetoothGatt g) {
      ShadowBluetoothGatt sg = Shadow.extract(g);
      BluetoothGattCallback inner = sg.getGattCallback();
      if (!readings.optBoolean("inRange", true)) {
        // This failure is posted to the main looper at once. On Android, a direct connect to a
        // device that is not there reports status 133 only after the stack's connection attempt
        // times out.
        handler.post(() -> inner.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
        return;
      }
      BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(WRITE,
          BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
          BluetoothGattCharacteristic.PERMISSION_WRITE);
      BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
          BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
      notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
      service.addCharacteristic(rx);
      service.addCharacteristic(notify);
      BluetoothGattCallback fwd = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gt, int status, int state) {
          inner.onConnectionStateChange(gt, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gt, int status) {
          inner.onServicesDiscovered(gt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gt, int mtu, int status) {
          inner.onMtuChanged(gt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) {
          inner.onDescriptorWrite(gt, d, status);
          byte[] v = d.getValue() == null ? new byte[0] : d.getValue().clone();
          handler.post(() -> written(gt, "cccd", v));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic ch, int status) {
          inner.onCharacteristicWrite(gt, ch, status);
          byte[] v = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
          handler.post(() -> written(gt, "write", v));
        }
      };
      sg.setGattCallback(fwd);
      sg.addDiscoverableService(service);
      sg.allowCharacteristicNotification(notify);
      stop();
      gatt = g;
      app = inner;
      tx = notify;
      handler.post(() -> {
        if (gatt == g) inner.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
      });
    }

    private void written(BluetoothGatt g, String what, byte[] v) {
      if (g != gatt) return;
      host.print("radar " + mac + " <- " + what + " " + Ring.hex(v));
      if (what.equals("cccd")) notifying = v.length > 0 && (v[0] & 1) != 0;
      else if (Arrays.equals(v, HANDSHAKE) && !streaming) {
        streaming = true;
        handler.post(() -> tick(g));
      }
    }

    /** Sends one vitals frame and one waveform frame, and again after "period" ms while the link stands. */
    private void tick(BluetoothGatt g) {
      if (g != gatt || !streaming) return;
      if (shadowOf(g).isClosed()) {
        stop();
        return;
      }
      if (notifying) {
        send(vitals());
        send(wave());
      }
      handler.postDelayed(() -> tick(g), Math.max(50, readings.optInt("period", 1000)));
    }

    private void send(byte[] bytes) {
      tx.setValue(bytes.clone());
      app.onCharacteristicChanged(gatt, tx, bytes.clone());
    }

    private byte[] vitals() {
      byte[] f = new byte[20];
      Object bed = readings.opt("inBed");
      int turns = readings.optInt("turns");
      f[0] = 0x55;
      f[1] = (byte) 0xAA;
      f[2] = (byte) 0xA1;
      f[3] = (byte) (bed instanceof Boolean ? ((Boolean) bed ? 1 : 0) : readings.optInt("inBed"));
      f[4] = (byte) readings.optInt("breath");
      f[5] = (byte) readings.optInt("heart");
      f[6] = (byte) (turns >> 8);
      f[7] = (byte) turns;
      f[8] = (byte) readings.optInt("signal");
      f[9] = (byte) readings.optInt("alarm");
      return f;
    }

    private byte[] wave() {
      byte[] f = new byte[20];
      for (int j = 0; j < 9; j++) {
        int s = frame * 9 + j;
        f[1 + j] = (byte) sample("breathWave", "breath", 40, s);
        f[11 + j] = (byte) sample("heartWave", "heart", 30, s);
      }
      frame++;
      return f;
    }

    /** Sample s of a wave: the given samples in turn, else a sine at the rate (per minute), 9 samples a period. */
    private int sample(String waveKey, String rateKey, int amplitude, int s) {
      JSONArray given = readings.optJSONArray(waveKey);
      if (given != null && given.length() > 0) return Math.max(0, Math.min(255, given.optInt(s % given.length())));
      double seconds = s * readings.optInt("period", 1000) / 9000.0;
      return (int) Math.round(128 + amplitude * Math.sin(2 * Math.PI * readings.optInt(rateKey) / 60.0 * seconds));
    }

    void drop(int status) {
      BluetoothGatt g = gatt;
      BluetoothGattCallback cb = app;
      stop();
      if (g != null && !shadowOf(g).isClosed()) {
        host.print("radar " + mac + " drops the link");
        cb.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
      }
    }

    private void stop() {
      gatt = null;
      streaming = false;
      notifying = false;
    }
  }
}
