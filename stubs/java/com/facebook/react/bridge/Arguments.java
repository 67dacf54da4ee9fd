// Stand-in for React Native's bridge (not obtainable here): makes the maps and arrays sent to JavaScript.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() { return new JavaOnlyMap(); }

  public static WritableArray createArray() { return new JavaOnlyArray(); }

  public static WritableMap makeNativeMap(Map<String, Object> map) { return (WritableMap) fromJava(map); }

  /** Converts plain Java maps, lists and values (nested too) into bridge maps and arrays. */
  @SuppressWarnings("unchecked")
  static Object fromJava(Object v) {
    if (v instanceof Map) {
      JavaOnlyMap out = new JavaOnlyMap();
      for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
        Object o = fromJava(e.getValue());
        if (o == null) out.putNull(e.getKey());
        else if (o instanceof Boolean) out.putBoolean(e.getKey(), (Boolean) o);
        else if (o instanceof Integer) out.putInt(e.getKey(), (Integer) o);
        else if (o instanceof Number) out.putDouble(e.getKey(), ((Number) o).doubleValue());
        else if (o instanceof ReadableMap) out.putMap(e.getKey(), (ReadableMap) o);
        else if (o instanceof ReadableArray) out.putArray(e.getKey(), (ReadableArray) o);
        else out.putString(e.getKey(), String.valueOf(o));
      }
      return out;
    }
    if (v instanceof List) {
      JavaOnlyArray out = new JavaOnlyArray();
      for (Object o : (List<?>) v) out.add(fromJava(o));
      return out;
    }
    return v;
  }
}
