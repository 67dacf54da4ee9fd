// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: the answer of AITools.getAIDiagnosisResult.
package com.yucheng.ycbtsdk.response;

import com.yucheng.ycbtsdk.bean.AIDataBean;

public interface AIDiagnosisResponse {
  /** result is null when the samples held no heartbeat to read. */
  void onAIDiagnosisResult(AIDataBean result);
}
