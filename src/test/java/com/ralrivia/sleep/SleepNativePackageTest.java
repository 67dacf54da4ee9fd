/*
 * Checks module startup in the host session: the context's current activity is the host's, each
 * listed module answers to its own name, and a module that fails to load leaves the rest working.
 * The printed log is searched at the end because a failed load, a resolved call and an emitted
 * event are reported there rather than thrown.
 */
package com.ralrivia.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostSession;

@RunWith(RobolectricTestRunner.class)
public class SleepNativePackageTest {
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final HostSession host = new HostSession(new PrintStream(printed, true));

  @Test
  public void startGivesEachModuleByItsNameAndAFailedOneLeavesTheOthers() throws Exception {
    assertSame(host.activity, host.reactContext.getCurrentActivity());
    for (String name : new String[] {"RadarNativeModule", "WifiScanNativeModule", "XmSecureStorage",
        "SleepAudioFocus", "SleepAlipay"}) {
      assertEquals(name, host.module(name).getName());
    }
    // A call to the module that failed to load returns null; the calls after it still resolve.
    assertNull(host.line("PillowNativeModule.init {}"));
    assertEquals(true, host.line("XmSecureStorage.set \"k\" \"v\"").value);
    host.line("SleepAudioFocus.acquire");
    // A focus change after acquire has to appear in the log as an event, showing the audio module
    // is wired to JS.
    host.line("focus duck");
    String out = printed.toString(StandardCharsets.UTF_8);
    assertTrue(out, out.contains("PillowNativeModule -> failed to load"));
    assertTrue(out, out.contains("XmSecureStorage.set -> resolve true"));
    assertTrue(out, out.contains("event SleepMediaFocusChanged \"duck\""));
  }
}
