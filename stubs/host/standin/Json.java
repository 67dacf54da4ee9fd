// Part of the host (stand-in for React Native's runtime): JSON for the host's input and output.
package standin;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Json {
  private Json() {}

  /** The JSON values of a line, one after another ({@code "a" 3 {"k":1}}). */
  public static List<Object> values(String text) throws JSONException {
    List<Object> out = new ArrayList<>();
    JSONTokener t = new JSONTokener(text);
    while (t.more()) {
      if (t.nextClean() == 0) break;
      t.back();
      out.add(t.nextValue());
    }
    return out;
  }

  /** A JSON value as the bridge hands it to a module: objects as maps, arrays as arrays. */
  public static Object bridge(Object v) throws JSONException {
    if (v == JSONObject.NULL) return null;
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      WritableMap m = Arguments.createMap();
      for (Iterator<String> it = o.keys(); it.hasNext(); ) {
        String k = it.next();
        Object e = bridge(o.get(k));
        if (e == null) m.putNull(k);
        else if (e instanceof Boolean) m.putBoolean(k, (Boolean) e);
        else if (e instanceof Integer) m.putInt(k, (Integer) e);
        else if (e instanceof Number) m.putDouble(k, ((Number) e).doubleValue());
        else if (e instanceof ReadableMap) m.putMap(k, (ReadableMap) e);
        else if (e instanceof ReadableArray) m.putArray(k, (ReadableArray) e);
        else m.putString(k, (String) e);
      }
      return m;
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      JavaOnlyArray out = new JavaOnlyArray();
      for (int i = 0; i < a.length(); i++) out.add(bridge(a.get(i)));
      return out;
    }
    return v;
  }

  public static String write(Object v) {
    if (v == null || v instanceof Boolean || v instanceof Number) return String.valueOf(v);
    if (v instanceof String) return JSONObject.quote((String) v);
    return v.toString();
  }
}
