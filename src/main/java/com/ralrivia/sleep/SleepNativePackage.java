package com.ralrivia.sleep;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ralrivia.sleep.audio.SleepAudioFocusModule;
import com.ralrivia.sleep.crp.CRPNativeModule;
import com.ralrivia.sleep.healthwear.HealthWearExtendedNativeModule;
import com.ralrivia.sleep.healthwear.HealthWearNativeModule;
import com.ralrivia.sleep.pay.SleepAlipayModule;
import com.ralrivia.sleep.pillow.PillowNativeModule;
import com.ralrivia.sleep.radar.RadarNativeModule;
import com.ralrivia.sleep.security.SecureStorageNativeModule;
import com.ralrivia.sleep.wifi.WifiScanNativeModule;

/**
 * Registers the app's native modules. The host asks for each one by its JS name the first time
 * JavaScript calls it, so a module that fails to load leaves the others working.
 */
public class SleepNativePackage extends BaseReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    switch (name) {
      case "RadarNativeModule":
        return new RadarNativeModule(reactContext);
      case "PillowNativeModule":
        return new PillowNativeModule(reactContext);
      case "WifiScanNativeModule":
        return new WifiScanNativeModule(reactContext);
      case "XmSecureStorage":
        return new SecureStorageNativeModule(reactContext);
      case "SleepAudioFocus":
        return new SleepAudioFocusModule(reactContext);
      case "SleepAlipay":
        return new SleepAlipayModule(reactContext);
      case "HealthWearNativeModule":
        return new HealthWearNativeModule(reactContext);
      case "HealthWearExtendedModule":
        return new HealthWearExtendedNativeModule(reactContext);
      case "CRPNativeModule":
        return new CRPNativeModule(reactContext);
      default:
        return null;
    }
  }
}
