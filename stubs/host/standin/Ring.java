// Stand-in for the smart ring (a device: a plain stand-in), on Robolectric's Bluetooth shadows. Each ring
// advertises under the MAC and name the input gives (flags, the 16-bit service FDDA unless "platform" is
// "none", the 128-bit OTA service when it is "goodix", the name) and offers the services of GattConstants:
// FDDA (FDD1 steps read/notify, FDD2 frame writes, FDD3 frame notifications, FDD5/FDD6 a second pair),
// 180F (2A19 battery read/notify), 180D (2A37 heart rate notify), 180A (2A24 model, 2A28 software, 2A29
// maker) and the OTA service (its writes go to RingOta), notify characteristics with their CCCD. It
// joins the chunks the app writes into frames (FD DA LEN_HI LEN_LO TYPE FEATURE payload, LEN counting
// the whole frame), answers each query with a frame of the same type and feature, cut into MTU-3 byte
// notifications, and keeps what the app sets (clock, user info, binding, timing monitors, workout
// state). Every answer comes from the readings in the input:
//   ring AA:BB:CC:DD:EE:01 {"name":"R10","rssi":-55,"platform":"bluetrum","battery":87,"steps":5234,
//        "distance":3900,"calories":180,"worn":true,"heartRate":72,"spo2":98,"stress":35,"temperature":36.5,
//        "measureMs":3000,"firmware":"1.2.3","manufacturer":"…",
//        "timing":{"heartRate":30,"spo2":30,"hrv":30,"stress":30,"temp":30},
//        "history":{"heartRate":{"today":[62,64],"yesterday":[60],"start":0,"interval":30},"spo2":{…},
//                   "hrv":{…},"stress":{…},"temp":{"today":[36.4,36.6]}},
//        "sleep":{"today":[["light","23:10","23:50"],["deep","23:50","03:00"],["rem","03:00","04:00"]],
//                 "yesterday":[…]},
//        "gomore":{"supported":true,"level":2,"keySaved":false,"euid":"0A1B2C3D"},
//        "workoutTypes":[1,2,5],
//        "workouts":[{"type":1,"ago":120,"minutes":30,"steps":3000,"distance":2100,"calories":150,
//                     "goalType":0,"goalValue":0,"heartRates":[110,125]}],
//        "dailyWorkouts":[{"type":0,"ago":600,"minutes":480,"steps":5234,"calories":210}]}
//   ring AA:BB:CC:DD:EE:01 set {"battery":80,"worn":false}   changes readings; a linked ring tells the app
//                                                           of a new battery (2A19), steps (FDD1), wear (3/7)
//   ring AA:BB:CC:DD:EE:01 drop                              drops the link (status 8)
//   ring AA:BB:CC:DD:EE:01 show                              prints what the app set on the ring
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
import android.os.SystemClock;
import com.caltenex.constant.GattConstants;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

final class Ring implements StandIn {
  static final UUID FDDA = uuid(GattConstants.SHORT_UUID_FDDA);
  static final UUID FDD1 = uuid(GattConstants.SHORT_UUID_FDD1);
  static final UUID FDD2 = uuid(GattConstants.SHORT_UUID_FDD2);
  static final UUID FDD3 = uuid(GattConstants.SHORT_UUID_FDD3);
  static final UUID FDD5 = uuid(GattConstants.SHORT_UUID_FDD5);
  static final UUID FDD6 = uuid(GattConstants.SHORT_UUID_FDD6);
  static final UUID BATTERY_SERVICE = uuid(GattConstants.SHORT_UUID_180F);
  static final UUID BATTERY_LEVEL = uuid(GattConstants.SHORT_UUID_2A19);
  static final UUID HEART_SERVICE = uuid(GattConstants.SHORT_UUID_180D);
  static final UUID HEART_MEASUREMENT = uuid(GattConstants.SHORT_UUID_2A37);
  static final UUID INFO_SERVICE = uuid(GattConstants.SHORT_UUID_180A);
  /** The timing monitors: reading key, the feature of its interval frame, of its day series. */
  static final String[] KINDS = {"heartRate", "spo2", "hrv", "stress", "temp"};
  static final int[] INTERVAL_FEATURE = {6, 8, 7, 45, 21};
  static final int[] SERIES_FEATURE = {15, 17, 16, 47, 22};
  static final String[] STAGES = {"awake", "light", "deep", "rem"};
  static final String[] WORKOUT_STATES = {"IDLE", "TRAINING", "PAUSE", "RESUME", "END"};

  private final Map<String, Device> rings = new LinkedHashMap<>();
  private HostSession host;

  static UUID uuid(String shortUuid) {
    return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
  }

  @Override
  public void line(HostSession host, String[] w) throws Exception {
    if (this.host != host) {
      // A new session (a new test) starts with no rings around.
      rings.clear();
      this.host = host;
    }
    String mac = HostSession.text(w[1]).toUpperCase(Locale.US);
    Device d = rings.get(mac);
    String what = w.length > 2 ? w[2] : "";
    if (what.equals("set") && d != null && w.length > 3) {
      d.change(new JSONObject(w[3]));
    } else if (what.equals("drop") && d != null) {
      d.drop(8);
    } else if (what.equals("show") && d != null) {
      d.show();
    } else if (what.startsWith("{")) {
      if (d != null) d.drop(8);
      rings.put(mac, new Device(host, mac, new JSONObject(what)));
    } else {
      throw new IllegalArgumentException("unknown line: " + String.join(" ", w) + (d == null ? " (no such ring)" : ""));
    }
  }

  static final class Device {
    final HostSession host;
    final String mac;
    final JSONObject readings;
    final BluetoothDevice device;
    /**
     * The ring's own calls into the app (link up, frames, notifications) run on the main looper
     * through this handler. On Android, GATT callbacks run on a Bluetooth binder thread unless
     * connectGatt was given a Handler.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    final Set<UUID> notifying = new HashSet<>();
    int mtu = 23;
    /** The frame being joined from written chunks, and how much of it came. */
    byte[] frame;
    int received;
    // What the app set on the ring.
    Long clockOffset;
    int[] user;
    boolean bound;
    final int[] timing = new int[KINDS.length];
    boolean tempOn;
    int workoutType = -1;
    int workoutState;
    final Map<Integer, Runnable> measuring = new HashMap<>();

    Device(HostSession host, String mac, JSONObject readings) {
      this.host = host;
      this.mac = mac;
      this.readings = readings;
      JSONObject t = readings.optJSONObject("timing");
      for (int i = 0; i < KINDS.length; i++) timing[i] = t == null ? 0 : t.optInt(KINDS[i]);
      tempOn = timing[4] > 0;
      workoutState = Math.max(0, java.util.Arrays.asList(WORKOUT_STATES).indexOf(readings.optString("workoutState", "IDLE").toUpperCase(Locale.US)));
      device = Phone.advertise(host, mac, readings, advertisement(), this::connect);
    }

    private byte[] advertisement() {
      ByteArrayOutputStream ad = new ByteArrayOutputStream();
      ad.write(new byte[] {2, 0x01, 0x06}, 0, 3);
      String platform = readings.optString("platform", "bluetrum");
      if (!platform.equals("none")) ad.write(new byte[] {3, 0x03, (byte) 0xDA, (byte) 0xFD}, 0, 4);
      if (platform.equals("goodix")) {
        ad.write(17);
        ad.write(0x07);
        UUID ota = GattConstants.OTA_SERVICE_UUID;
        for (long half : new long[] {ota.getLeastSignificantBits(), ota.getMostSignificantBits()}) {
          for (int i = 0; i < 8; i++) ad.write((int) (half >>> (8 * i)));
        }
      }
      byte[] n = readings.optString("name", "").getBytes(StandardCharsets.UTF_8);
      if (n.length > 0) {
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
      }
      return ad.toByteArray();
    }

    /** The app's connectGatt: the ring's service tree, then the link up (posted). */
    private void connect(BluetoothGatt g) {
      ShadowBluetoothGatt sg = Shadow.extract(g);
      BluetoothGattCallback inner = sg.getGattCallback();
      stop();
      BluetoothGattService vendor = service(FDDA);
      add(vendor, FDD1, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      add(vendor, FDD2, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
      add(vendor, FDD3, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      add(vendor, FDD5, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
      add(vendor, FDD6, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      BluetoothGattService battery = service(BATTERY_SERVICE);
      add(battery, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      BluetoothGattService heart = service(HEART_SERVICE);
      add(heart, HEART_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      BluetoothGattService info = service(INFO_SERVICE);
      add(info, uuid(GattConstants.SHORT_UUID_2A24), BluetoothGattCharacteristic.PROPERTY_READ).setValue(readings.optString("name", ""));
      add(info, uuid(GattConstants.SHORT_UUID_2A28), BluetoothGattCharacteristic.PROPERTY_READ).setValue(readings.optString("firmware", ""));
      add(info, uuid(GattConstants.SHORT_UUID_2A29), BluetoothGattCharacteristic.PROPERTY_READ).setValue(readings.optString("manufacturer", ""));
      BluetoothGattService ota = service(GattConstants.OTA_SERVICE_UUID);
      add(ota, GattConstants.OTA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
          | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
      readable();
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
        public void onMtuChanged(BluetoothGatt gt, int m, int status) {
          if (gt == gatt && status == BluetoothGatt.GATT_SUCCESS) mtu = m;
          inner.onMtuChanged(gt, m, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gt, BluetoothGattCharacteristic ch, int status) {
          inner.onCharacteristicRead(gt, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gt, BluetoothGattCharacteristic ch, byte[] value, int status) {
          if (gt == gatt) host.print("ring " + mac + " <- read " + shortName(ch.getUuid()));
          inner.onCharacteristicRead(gt, ch, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) {
          byte[] v = d.getValue() == null ? new byte[0] : d.getValue().clone();
          UUID ch = d.getCharacteristic().getUuid();
          if (gt == gatt && v.length > 0 && (v[0] & 3) != 0) notifying.add(ch);
          else if (gt == gatt) notifying.remove(ch);
          inner.onDescriptorWrite(gt, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic ch, int status) {
          byte[] v = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
          UUID id = ch.getUuid();
          inner.onCharacteristicWrite(gt, ch, status);
          handler.post(() -> written(gt, id, v));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gt, int rssi, int status) {
          inner.onReadRemoteRssi(gt, rssi, status);
        }
      };
      sg.setGattCallback(fwd);
      for (BluetoothGattService s : new BluetoothGattService[] {vendor, battery, heart, info, ota}) sg.addDiscoverableService(s);
      for (BluetoothGattCharacteristic ch : chars.values()) {
        if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) sg.allowCharacteristicNotification(ch);
      }
      sg.setRssi(readings.optInt("rssi", -60));
      gatt = g;
      app = inner;
      handler.post(() -> {
        if (gatt == g) inner.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
      });
    }

    private static BluetoothGattService service(UUID id) {
      return new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private BluetoothGattCharacteristic add(BluetoothGattService s, UUID id, int properties) {
      int permissions = ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
          | ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
      BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(id, properties, permissions);
      if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
        ch.addDescriptor(new BluetoothGattDescriptor(GattConstants.CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
      }
      s.addCharacteristic(ch);
      chars.put(id, ch);
      return ch;
    }

    /** What a read of 2A19 and FDD1 gives now (the shadow answers a read with the stored value). */
    private void readable() {
      BluetoothGattCharacteristic battery = chars.get(BATTERY_LEVEL);
      BluetoothGattCharacteristic steps = chars.get(FDD1);
      if (battery != null) battery.setValue(new byte[] {(byte) readings.optInt("battery")});
      if (steps != null) steps.setValue(concat(u24(readings.optInt("steps")), u24(readings.optInt("distance")), u24(readings.optInt("calories"))));
    }

    /** A chunk the app wrote: frame chunks are joined and answered, OTA writes go to the OTA side. */
    private void written(BluetoothGatt g, UUID ch, byte[] v) {
      if (g != gatt) return;
      if (!ch.equals(FDD2) && !ch.equals(FDD5)) {
        RingOta.written(this, ch, v);
        return;
      }
      if (frame == null) {
        if (v.length < 4 || (v[0] & 0xFF) != 0xFD || (v[1] & 0xFF) != 0xDA) {
          host.print("ring " + mac + " <- stray " + hex(v));
          return;
        }
        frame = new byte[Math.max(6, ((v[2] & 1) << 8) | (v[3] & 0xFF))];
        received = 0;
      }
      int n = Math.min(v.length, frame.length - received);
      System.arraycopy(v, 0, frame, received, n);
      received += n;
      if (received < frame.length) return;
      byte[] f = frame;
      frame = null;
      byte[] payload = java.util.Arrays.copyOfRange(f, 6, f.length);
      host.print("ring " + mac + " <- " + (f[4] & 0xFF) + "/" + (f[5] & 0xFF) + " " + hex(payload));
      answer(ch.equals(FDD5) ? FDD6 : FDD3, f[4] & 0xFF, f[5] & 0xFF, payload);
    }

    /** Takes one frame from the app and answers it (frames the ring only takes get no answer). */
    private void answer(UUID out, int type, int feature, byte[] p) {
      int arg = p.length > 0 ? p[0] & 0xFF : -1;
      int kind = -1;
      for (int i = 0; i < KINDS.length; i++) {
        if (type == 2 && feature == INTERVAL_FEATURE[i]) kind = i;
      }
      if (kind == 4) {
        // 2/21: temperature on or off; the answer gives the interval it runs at (0 = off) and its kind.
        if (arg >= 0) tempOn = arg != 0;
        send(out, 2, 21, (byte) (tempOn ? timing[4] : 0), (byte) 0);
        return;
      }
      if (kind >= 0) {
        if (arg >= 0) timing[kind] = arg;
        send(out, 2, feature, (byte) timing[kind]);
        return;
      }
      for (int i = 0; i < KINDS.length; i++) {
        if (type == 2 && feature == SERIES_FEATURE[i]) {
          send(out, 2, feature, series(i, Math.max(0, arg), p.length > 1 ? p[1] & 0xFF : 0));
          return;
        }
      }
      switch (type << 8 | feature) {
        case 0x0201: // the clock, local seconds
          if (p.length >= 4) clockOffset = u32(p, 0) - localSeconds();
          break;
        case 0x0200: // weight, height, gender, age, step length
          user = new int[p.length];
          for (int i = 0; i < p.length; i++) user[i] = p[i] & 0xFF;
          break;
        case 0x0501:
          bound = true;
          break;
        case 0x0303:
          send(out, 3, 3, readings.optString("firmware", "").getBytes(StandardCharsets.UTF_8));
          break;
        case 0x0700:
        case 0x0701:
        case 0x0702:
          gomore(out, feature);
          break;
        case 0x020E:
          send(out, 2, 14, sleep(Math.max(0, arg)));
          break;
        case 0x0109:
        case 0x010B:
        case 0x010E:
        case 0x0120:
          measure(out, feature, arg == 1);
          break;
        case 0x020C:
          send(out, 2, 12, bytes(readings.optJSONArray("workoutTypes")));
          break;
        case 0x0214:
          workout(out, p);
          break;
        case 0x0708:
          JSONArray daily = list("dailyWorkouts");
          ByteArrayOutputStream starts = new ByteArrayOutputStream();
          for (int i = 0; i < daily.length(); i++) starts.write(u32(start(daily.optJSONObject(i))), 0, 4);
          send(out, 7, 8, starts.toByteArray());
          break;
        case 0x0709:
          JSONObject s = list("dailyWorkouts").optJSONObject(Math.max(0, arg));
          if (s != null) {
            long from = start(s);
            send(out, 7, 9, concat(new byte[] {(byte) arg, (byte) s.optInt("type")}, u32(from),
                u32(from + s.optInt("minutes") * 60L), u32(s.optLong("steps")), u16(s.optInt("calories"))));
          }
          break;
        case 0x010C:
          training(out, p);
          break;
        default:
          break;
      }
    }

    /** A day's timed series: [day][segment][start minute u16][interval] values (u8, or 0.1 °C u16 for temp). */
    private byte[] series(int kind, int day, int segment) {
      JSONObject h = readings.optJSONObject("history");
      h = h == null ? null : h.optJSONObject(KINDS[kind]);
      JSONArray values = h == null ? null : h.optJSONArray(day == 1 ? "yesterday" : "today");
      int perFrame = kind == 4 ? 250 : 500;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(day);
      b.write(segment);
      int start = h == null ? 0 : h.optInt("start");
      b.write(u16(start), 0, 2);
      b.write(h == null ? timing[kind] : h.optInt("interval", timing[kind]));
      for (int i = segment * perFrame; values != null && i < Math.min(values.length(), (segment + 1) * perFrame); i++) {
        if (kind == 4) b.write(u16((int) Math.round(values.optDouble(i) * 10)), 0, 2);
        else b.write(values.optInt(i));
      }
      return b.toByteArray();
    }

    /** A night: [day] then [stage][start minute u16][end minute u16] per stage. */
    private byte[] sleep(int day) {
      JSONObject nights = readings.optJSONObject("sleep");
      JSONArray night = nights == null ? null : nights.optJSONArray(day == 1 ? "yesterday" : "today");
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(day);
      for (int i = 0; night != null && i < night.length(); i++) {
        JSONArray r = night.optJSONArray(i);
        Object stage = r.opt(0);
        b.write(stage instanceof Number ? ((Number) stage).intValue()
            : java.util.Arrays.asList(STAGES).indexOf(String.valueOf(stage).toLowerCase(Locale.US)));
        b.write(u16(minute(r.opt(1))), 0, 2);
        b.write(u16(minute(r.opt(2))), 0, 2);
      }
      return b.toByteArray();
    }

    private static int minute(Object at) {
      if (at instanceof Number) return ((Number) at).intValue();
      String[] hm = String.valueOf(at).split(":");
      return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
    }

    private void gomore(UUID out, int feature) {
      JSONObject g = readings.optJSONObject("gomore");
      if (g == null) g = new JSONObject();
      if (feature == 0) send(out, 7, 0, flag(g.optBoolean("supported")), (byte) g.optInt("level"));
      else if (feature == 1) send(out, 7, 1, flag(g.optBoolean("keySaved")));
      else {
        String euid = g.optString("euid", "");
        byte[] b = new byte[euid.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(euid.substring(2 * i, 2 * i + 2), 16);
        send(out, 7, 2, b);
      }
    }

    /**
     * A spot measurement (1/9 heart rate, 1/11 SpO2, 1/14 stress, 1/32 temperature): [1] starts it, [0]
     * stops it. While it runs the heart rate goes out on 2A37 each second; after "measureMs" the result
     * comes in the same frame, when the ring is worn and has the reading.
     */
    private void measure(UUID out, int feature, boolean start) {
      Runnable running = measuring.remove(feature);
      if (running != null) handler.removeCallbacks(running);
      if (!start) return;
      long began = SystemClock.uptimeMillis();
      long takes = readings.optLong("measureMs", 3000);
      Runnable tick = new Runnable() {
        @Override
        public void run() {
          if (measuring.get(feature) != this || gatt == null) return;
          boolean worn = readings.optBoolean("worn", true);
          if (SystemClock.uptimeMillis() - began >= takes) {
            measuring.remove(feature);
            byte[] result = !worn ? null
                : feature == 9 ? one(readings.optInt("heartRate"))
                : feature == 11 ? one(readings.optInt("spo2"))
                : feature == 14 ? one(readings.optInt("stress"))
                : readings.optDouble("temperature", 0) > 0 ? u16((int) Math.round(readings.optDouble("temperature") * 10)) : null;
            if (result != null) send(out, 1, feature, result);
            return;
          }
          if (feature == 9 && worn && readings.optInt("heartRate") > 0) {
            tell(HEART_SERVICE, HEART_MEASUREMENT, new byte[] {0, (byte) readings.optInt("heartRate")});
          }
          handler.postDelayed(this, Math.min(1000, takes - (SystemClock.uptimeMillis() - began)));
        }
      };
      measuring.put(feature, tick);
      handler.postDelayed(tick, Math.min(1000, takes));
    }

    private static byte[] one(int v) {
      return v > 0 ? new byte[] {(byte) v} : null;
    }

    /** 2/20 [1]: the workout list, [type][start u32] each; 2/20 [5, i]: one workout in full. */
    private void workout(UUID out, byte[] p) {
      JSONArray all = list("workouts");
      if (p.length > 0 && p[0] == 1) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        for (int i = 0; i < all.length(); i++) {
          b.write(all.optJSONObject(i).optInt("type"));
          b.write(u32(start(all.optJSONObject(i))), 0, 4);
        }
        send(out, 2, 20, b.toByteArray());
      } else if (p.length > 1 && p[0] == 5 && all.optJSONObject(p[1] & 0xFF) != null) {
        JSONObject w = all.optJSONObject(p[1] & 0xFF);
        long from = start(w);
        long seconds = w.optInt("minutes") * 60L;
        send(out, 2, 20, concat(new byte[] {5, p[1], (byte) w.optInt("type")}, u32(from), u32(from + seconds),
            u32(w.optLong("valid", seconds)), u32(w.optLong("steps")), u32(w.optLong("distance")),
            u16(w.optInt("calories")), new byte[] {(byte) w.optInt("goalType")}, u32(w.optLong("goalValue")),
            bytes(w.optJSONArray("heartRates"))));
      }
    }

    /**
     * 1/12 []: the workout state, as 2/23 [type, state] during a workout, else 1/12 [state]. 1/12 [b, goal
     * type, goal value u32]: with no workout under way b is the sport that starts one; during one, b is its
     * new state (END ends it).
     */
    private void training(UUID out, byte[] p) {
      if (p.length == 0) {
        if (workoutType >= 0) send(out, 2, 23, (byte) workoutType, (byte) workoutState);
        else send(out, 1, 12, (byte) workoutState);
        return;
      }
      int b = p[0] & 0xFF;
      if (workoutType < 0) {
        workoutType = b;
        workoutState = 1;
      } else if (b < WORKOUT_STATES.length) {
        workoutState = b;
        if (b == 4 || b == 0) workoutType = -1;
      }
    }

    private JSONArray list(String key) {
      JSONArray a = readings.optJSONArray(key);
      return a == null ? new JSONArray() : a;
    }

    /** A record's start in the ring's local seconds: "ago" minutes before the ring's now. */
    private long start(JSONObject r) {
      return ringSeconds() - r.optLong("ago") * 60;
    }

    private long ringSeconds() {
      return localSeconds() + (clockOffset == null ? 0 : clockOffset);
    }

    private static long localSeconds() {
      long now = System.currentTimeMillis();
      return (now + TimeZone.getDefault().getOffset(now)) / 1000;
    }

    /** Readings change; a linked ring tells the app what it would tell it unasked. */
    void change(JSONObject c) throws Exception {
      boolean battery = c.has("battery") && c.optInt("battery") != readings.optInt("battery");
      boolean steps = c.has("steps") || c.has("distance") || c.has("calories");
      boolean worn = c.has("worn") && c.optBoolean("worn") != readings.optBoolean("worn", true);
      for (Iterator<String> k = c.keys(); k.hasNext(); ) {
        String key = k.next();
        readings.put(key, c.get(key));
      }
      readable();
      if (gatt == null) return;
      if (battery) tell(BATTERY_SERVICE, BATTERY_LEVEL, new byte[] {(byte) readings.optInt("battery")});
      if (steps) tell(FDDA, FDD1, chars.get(FDD1).getValue().clone());
      if (worn) send(FDD3, 3, 7, flag(readings.optBoolean("worn")));
    }

    /** Prints what the app set on the ring. */
    void show() {
      StringBuilder b = new StringBuilder("ring " + mac + (gatt != null ? " linked" : " not linked"));
      if (clockOffset != null) b.append(", clock set ").append(clockOffset >= 0 ? "+" : "").append(clockOffset).append(" s from the phone");
      if (user != null) {
        b.append(", user");
        String[] names = {"weight", "height", "gender", "age", "stepLength"};
        for (int i = 0; i < user.length && i < names.length; i++) b.append(' ').append(names[i]).append('=').append(user[i]);
      }
      b.append(", bound=").append(bound).append(", timing");
      for (int i = 0; i < 4; i++) b.append(' ').append(KINDS[i]).append('=').append(timing[i]);
      b.append(" temp=").append(tempOn ? "on" : "off");
      b.append(", workout ").append(WORKOUT_STATES[workoutState]).append(workoutType >= 0 ? " type " + workoutType : "");
      host.print(b.toString());
    }

    /** A frame to the app on a notify characteristic, cut into MTU-3 byte notifications. */
    void send(UUID out, int type, int feature, byte... payload) {
      if (payload == null) return;
      int length = 6 + payload.length;
      byte[] f = concat(new byte[] {(byte) 0xFD, (byte) 0xDA, (byte) ((length >> 8) & 1), (byte) length, (byte) type, (byte) feature}, payload);
      BluetoothGatt g = gatt;
      handler.post(() -> {
        for (int at = 0; at < f.length && g == gatt; at += mtu - 3) {
          tell(FDDA, out, java.util.Arrays.copyOfRange(f, at, Math.min(f.length, at + mtu - 3)));
        }
      });
    }

    /** One notification, when the app turned them on for that characteristic. */
    void tell(UUID service, UUID characteristic, byte[] value) {
      BluetoothGattCharacteristic ch = chars.get(characteristic);
      if (gatt == null || ch == null || !notifying.contains(characteristic)) return;
      ch.setValue(value.clone());
      app.onCharacteristicChanged(gatt, ch, value.clone());
    }

    void drop(int status) {
      BluetoothGatt g = gatt;
      BluetoothGattCallback cb = app;
      stop();
      if (g != null && !shadowOf(g).isClosed()) {
        host.print("ring " + mac + " drops the link");
        cb.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
      }
    }

    private void stop() {
      gatt = null;
      frame = null;
      mtu = 23;
      notifying.clear();
      for (Runnable r : measuring.values()) handler.removeCallbacks(r);
      measuring.clear();
      chars.clear();
    }

    private static String shortName(UUID id) {
      String s = id.toString();
      return s.endsWith("-0000-1000-8000-00805f9b34fb") ? s.substring(4, 8).toUpperCase(Locale.US) : s;
    }
  }

  static byte flag(boolean on) {
    return (byte) (on ? 1 : 0);
  }

  static byte[] bytes(JSONArray a) {
    byte[] b = new byte[a == null ? 0 : a.length()];
    for (int i = 0; i < b.length; i++) b[i] = (byte) a.optInt(i);
    return b;
  }

  static byte[] u16(int v) {
    return new byte[] {(byte) v, (byte) (v >> 8)};
  }

  static byte[] u24(int v) {
    return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16)};
  }

  static byte[] u32(long v) {
    return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
  }

  static long u32(byte[] b, int at) {
    return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
  }

  static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (byte[] p : parts) b.write(p, 0, p.length);
    return b.toByteArray();
  }

  static String hex(byte[] v) {
    StringBuilder b = new StringBuilder();
    for (byte x : v) b.append(String.format("%02X", x));
    return b.toString();
  }
}
