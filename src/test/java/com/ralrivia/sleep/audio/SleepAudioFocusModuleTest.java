/*
 * Exercises the audio focus module through session commands and Robolectric's shadow AudioManager.
 * acquire requests focus and resolves with whether it was granted, and "focus next" sets the
 * outcome of the following request. Other "focus" lines inject changes, which surface as
 * SleepMediaFocusChanged events in host.events. A loss or releaseFocus abandons the same request
 * that acquire made.
 */
package com.ralrivia.sleep.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostSession;

@RunWith(RobolectricTestRunner.class)
public class SleepAudioFocusModuleTest {
  /**
   * Output is discarded; these tests read host.events and the shadow instead.
   */
  private final HostSession host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));

  private AudioManager audio() {
    return (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
  }

  @Test
  public void acquireResolvesTrueAndReportsEachFocusChange() throws Exception {
    assertEquals(true, host.line("SleepAudioFocus.acquire").value);
    host.line("focus transient_loss");
    host.line("focus gain");
    host.line("focus duck");
    host.line("focus loss");
    assertEquals(Arrays.asList("SleepMediaFocusChanged \"transient_loss\"", "SleepMediaFocusChanged \"gain\"",
        "SleepMediaFocusChanged \"duck\"", "SleepMediaFocusChanged \"loss\""), host.events);
    // A loss gives the focus back.
    assertEquals(shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest,
        shadowOf(audio()).getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void acquireResolvesFalseWhenDeniedOrDelayed() throws Exception {
    host.line("focus next denied");
    assertEquals(false, host.line("SleepAudioFocus.acquire").value);
    host.line("focus next delayed");
    assertEquals(false, host.line("SleepAudioFocus.acquire").value);
    // The delayed request is kept, and its later grant reaches JS.
    assertNull(shadowOf(audio()).getLastAbandonedAudioFocusRequest());
    host.line("focus gain");
    assertEquals(Arrays.asList("SleepMediaFocusChanged \"gain\""), host.events);
  }

  @Test
  public void releaseFocusAbandonsAndLaterChangesAreIgnored() throws Exception {
    host.line("SleepAudioFocus.acquire");
    host.line("SleepAudioFocus.releaseFocus");
    assertEquals(shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest,
        shadowOf(audio()).getLastAbandonedAudioFocusRequest());
    host.line("focus gain");
    // After the release, an injected gain produces no event.
    assertEquals(0, host.events.size());
  }
}
