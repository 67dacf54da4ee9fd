/*
 * Calls the payment module through a HostSession and checks both the map that pay resolves, with
 * its status, empty result and memo, and the codes it rejects with.
 */
package com.ralrivia.sleep.pay;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;
import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostSession;

@RunWith(RobolectricTestRunner.class)
public class SleepAlipayModuleTest {
  private final HostSession host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));

  @Test
  public void payResolvesTheBillingAnswer() throws Exception {
    ReadableMap result = (ReadableMap) host.line("SleepAlipay.pay \"app_id=1&total_amount=9.90\"").value;
    assertEquals("6001", result.getString("resultStatus"));
    assertEquals("", result.getString("result"));
    assertEquals("unpaid: billing stand-in", result.getString("memo"));
  }

  @Test
  public void payRejectsAnEmptyOrderAndNoActivity() throws Exception {
    assertEquals("EMPTY_ORDER", host.line("SleepAlipay.pay \"\"").code);
    // Passing null to onHostResume clears the current activity. The same empty order now rejects
    // NO_ACTIVITY, so the activity check comes before the empty-order check.
    host.reactContext.onHostResume(null);
    assertEquals("NO_ACTIVITY", host.line("SleepAlipay.pay \"\"").code);
  }
}
