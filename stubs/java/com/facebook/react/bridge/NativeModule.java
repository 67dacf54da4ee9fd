// Stand-in for React Native's bridge (not obtainable here): a module JavaScript calls by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
