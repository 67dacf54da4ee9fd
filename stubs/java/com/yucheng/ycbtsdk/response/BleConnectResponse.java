// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: link state reports.
package com.yucheng.ycbtsdk.response;

public interface BleConnectResponse {
  /** 10 link ready, 9 connected and not yet ready, 3 disconnected, 1 connect timeout. */
  void onConnectResponse(int state);
}
