// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: the client's core, where a
// dedicated receiver for the ECG test's packets can be registered.
package com.yucheng.ycbtsdk.core;

import com.yucheng.ycbtsdk.response.BleRealDataResponse;

public class YCBTClientImpl {
  private static final YCBTClientImpl INSTANCE = new YCBTClientImpl();
  private BleRealDataResponse ecgRealData;

  public static YCBTClientImpl getInstance() {
    return INSTANCE;
  }

  /** ECG packets go to this receiver as well as to the real-data one; null removes it. */
  public void registerEcgRealDataCallBack(BleRealDataResponse callBack) {
    ecgRealData = callBack;
  }

  public BleRealDataResponse ecgRealDataCallBack() {
    return ecgRealData;
  }
}
