// Billing stand-in for the Alipay payment SDK (a payment service that can't be had here). It takes
// no payment: every order is answered unpaid (resultStatus 6001, the SDK's "cancelled by the user").
// Only a test's own call of answerPaidForTest may make it answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
  private static volatile boolean paidForTest;

  public PayTask(Activity activity) {}

  /** For tests only: the next orders are answered paid (true) or unpaid (false). */
  public static void answerPaidForTest(boolean paid) {
    paidForTest = paid;
  }

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    Map<String, String> result = new HashMap<>();
    if (paidForTest) {
      result.put("resultStatus", "9000");
      result.put("result", "{\"order\":\"" + orderInfo.replace("\"", "'") + "\",\"paid\":true}");
      result.put("memo", "");
    } else {
      result.put("resultStatus", "6001");
      result.put("result", "");
      result.put("memo", "unpaid: billing stand-in");
    }
    return result;
  }
}
