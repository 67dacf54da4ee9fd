// Stand-in for a wristband (a device; none can be had here): what the band holds. Its readings, its
// stored records and its settings come from the host's lines (`device band AA:BB:CC:DD:EE:11 {…}`,
// `band … set {…}`, `band … drop`; see the README); the wristband SDK's replacement
// (com.yucheng.ycbtsdk) links to it, reads its readings and records, deletes records and stores
// settings on it.
//
// Readings (all optional): name, rssi, battery, charging, firmware, vendorId, steps, heartRate, spo2,
// sbp, dbp, hrv, temperature, stress, respiratoryRate, bloodSugar, uricAcid, cholesterol, worn (false:
// the band is off the wrist, so measurements fail), jieli and auth (a JieLi band that has not passed
// auth), functions (the feature keys it has; all when absent), exercise {steps, distance, calories,
// heartRate}, ecg (the ECG samples its electrodes read, 250 a second, repeated while a test runs).
// Records (lists; each record's time is "time" in epoch ms or "ago" in minutes before now):
// sport {steps, minutes}, sleep {deep, light, rem, awake} (minutes), heart {heartRate},
// blood {sbp, dbp}, metrics {heartRate, spo2, hrv, temperature, sbp, dbp, steps, respiratoryRate},
// body {stress, hrv}, comprehensive {bloodSugar, uricAcid, cholesterol},
// workouts {minutes, mode, steps, calories, distance, heartRate}, physio {minutes, mode},
// ecgRecords {samples, sn}.
package standin.band;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Band {
  /** The bands placed, by upper-case MAC, in the order placed. */
  public static final Map<String, Band> PLACED = new LinkedHashMap<>();
  /** Changes when the host starts a new session, so the SDK forgets links to earlier bands. */
  public static Object world = new Object();

  /** Told by the band while linked. */
  public interface Listener {
    void dropped();

    void changed(Set<String> keys);
  }

  public final String mac;
  private JSONObject readings;
  /** What the phone wrote to the band, by setting name, in order. */
  public final Map<String, Object> settings = new LinkedHashMap<>();
  /** The SDK's ear while linked; null otherwise. */
  public Listener listener;

  public Band(String mac, JSONObject readings) throws JSONException {
    this.mac = mac;
    this.readings = timed(readings);
  }

  /** Forgets every band (a new session). */
  public static void reset() {
    PLACED.clear();
    world = new Object();
  }

  /** Placed again: the readings are replaced, the link and the settings stay. */
  public void replace(JSONObject values) throws JSONException {
    readings = timed(values);
  }

  /** Each key given replaces its value (a record list included). */
  public void set(JSONObject values) throws JSONException {
    Set<String> keys = new LinkedHashSet<>();
    timed(values);
    for (Iterator<String> it = values.keys(); it.hasNext(); ) {
      String k = it.next();
      readings.put(k, values.get(k));
      keys.add(k);
    }
    if (listener != null) listener.changed(keys);
  }

  /** The band drops the link (out of range, switched off). */
  public void drop() {
    Listener l = listener;
    listener = null;
    if (l != null) l.dropped();
  }

  public boolean has(String key) {
    return readings.has(key) && !readings.isNull(key);
  }

  /** A whole reading, 0 when absent. */
  public int integer(String key) {
    return readings.optInt(key, 0);
  }

  /** A reading with a fraction (36.5), 0 when absent. */
  public double number(String key) {
    return readings.optDouble(key, 0);
  }

  public boolean flag(String key, boolean otherwise) {
    return readings.optBoolean(key, otherwise);
  }

  public String text(String key) {
    return readings.optString(key, "");
  }

  public JSONObject object(String key) {
    JSONObject o = readings.optJSONObject(key);
    return o != null ? o : new JSONObject();
  }

  /** The stored records of one kind ("sleep"), oldest first as given; empty when none. */
  public JSONArray records(String kind) {
    JSONArray a = readings.optJSONArray(kind);
    return a != null ? a : new JSONArray();
  }

  /** Deletes the stored records of one kind. */
  public void clear(String kind) {
    readings.remove(kind);
  }

  /** The band has the feature of that key ("isHasSleep"): all when its functions are not listed. */
  public boolean supports(String key) {
    JSONArray functions = readings.optJSONArray("functions");
    if (functions == null) return true;
    for (int i = 0; i < functions.length(); i++) {
      if (key.equals(functions.optString(i))) return true;
    }
    return false;
  }

  /** A record's time in epoch ms. */
  public static long time(JSONObject record) {
    return record.optLong("time");
  }

  /** Gives each record given with "ago" (minutes before now) its "time", once, as it is placed. */
  private static JSONObject timed(JSONObject values) throws JSONException {
    long now = System.currentTimeMillis();
    for (Iterator<String> it = values.keys(); it.hasNext(); ) {
      JSONArray list = values.optJSONArray(it.next());
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONObject r = list.optJSONObject(i);
        if (r != null && !r.has("time")) r.put("time", now - r.optLong("ago", 0) * 60_000L);
      }
    }
    return values;
  }

  @Override
  public String toString() {
    Map<String, Object> s = new LinkedHashMap<>();
    s.put("mac", mac);
    s.put("linked", listener != null);
    s.put("settings", new JSONObject(settings));
    s.put("readings", readings);
    return new JSONObject(s).toString();
  }
}
