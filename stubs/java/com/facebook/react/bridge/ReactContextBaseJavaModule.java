// Stand-in for React Native's bridge (not obtainable here): base of the app's native modules.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  @Override
  public abstract String getName();

  @Override
  public void invalidate() {}

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  protected final Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }
}
