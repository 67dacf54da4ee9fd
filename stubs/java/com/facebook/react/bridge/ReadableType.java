// Stand-in for React Native's bridge (not obtainable here): the kind of a value in a map or array.
package com.facebook.react.bridge;

public enum ReadableType {
  Null, Boolean, Number, String, Map, Array;

  static ReadableType of(Object v) {
    if (v == null) return Null;
    if (v instanceof java.lang.Boolean) return Boolean;
    if (v instanceof java.lang.Number) return Number;
    if (v instanceof ReadableMap) return Map;
    if (v instanceof ReadableArray) return Array;
    return String;
  }
}
