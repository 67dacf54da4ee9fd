// Stand-in for React Native (not obtainable here): a package the host asks for each module by its JS
// name, the first time JavaScript calls it (the new architecture's lazy modules).
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class BaseReactPackage {
  public abstract NativeModule getModule(String name, ReactApplicationContext reactContext);
}
