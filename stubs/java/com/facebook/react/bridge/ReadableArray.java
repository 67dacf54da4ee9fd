// Stand-in for React Native's bridge (not obtainable here): an array handed in from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableMap getMap(int index);

  String getString(int index);

  ReadableType getType(int index);
}
