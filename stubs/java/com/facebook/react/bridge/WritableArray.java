// Stand-in for React Native's bridge (not obtainable here): an array sent to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushInt(int value);

  void pushDouble(double value);

  void pushMap(ReadableMap map);
}
