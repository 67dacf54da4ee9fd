// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: scan reports.
package com.yucheng.ycbtsdk.response;

import com.yucheng.ycbtsdk.bean.ScanDeviceBean;

public interface BleScanResponse {
  /** state 2: the scan ended (item null); any other state: a band was found. */
  void onScanResponse(int state, ScanDeviceBean item);
}
