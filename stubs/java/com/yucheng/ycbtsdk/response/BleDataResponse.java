// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: the answer to one command.
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

public interface BleDataResponse {
  /** code 0 is success; ratio is the command's progress (0..1); resultMap the answer, or null. */
  void onDataResponse(int code, float ratio, HashMap resultMap);
}
