/*
 * Drives the ring module's firmware check and over-the-air upgrade through a scripted host
 * session, and asserts on the text form of each returned promise and on the onOtaProgress events
 * the session collects. setUp turns Bluetooth on, places a ring at version 1.9.0, registers a
 * 3000-byte image named r1100.bin for 1.10.0 and connects, so every test starts linked with that
 * image available. Each test loads a catalogue and runs checkFirmwareUpdate to settlement before
 * it calls startFirmwareUpgrade, because the upgrade works on the release that the check picked.
 */
package com.ralrivia.sleep.crp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostPromise;
import standin.HostSession;

@RunWith(RobolectricTestRunner.class)
public class CRPFirmwareTest {
  /**
   * One catalogue entry for 1.10.0 whose file name matches the image registered in setUp; one test
   * renames the file to make the download fail.
   */
  private static final String RELEASE = "{\"version\":\"1.10.0\",\"type\":0,\"mcu\":1,\"changeNotes\":\"睡眠\","
      + "\"changeNotesEn\":\"Sleep\",\"file\":\"r1100.bin\"}";
  private HostSession host;

  @Before
  public void setUp() throws Exception {
    host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));
    host.line("bluetooth on");
    host.line("device ring AA:BB:CC:DD:EE:01 {\"name\":\"R10\",\"platform\":\"bluetrum\",\"firmware\":\"1.9.0\"}");
    host.line("firmware image r1100.bin {\"version\":\"1.10.0\",\"size\":3000}");
    host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    // The wait lets the connect finish before any test asks the ring for its version.
    host.line("wait 3000");
  }

  /** Advances the app's clock until the promise settles (the download runs on a thread of its own). */
  private HostPromise settle(HostPromise p) throws Exception {
    // Polls in 100 ms steps, at most 300 of them, so a promise gets up to 30 s of app time; a
    // promise that never settles is still returned, and the assertion on its text then fails.
    for (int i = 0; i < 300 && !p.settled(); i++) host.advance(100);
    return p;
  }

  private List<String> otaPhases() {
    // Reduces each progress event to its phase name and keeps the first occurrence of each in
    // arrival order, so a run of repeated progress events counts once.
    return host.events.stream().filter(e -> e.startsWith("onOtaProgress"))
        .map(e -> e.replaceAll(".*\"phase\":\"([a-z_]+)\".*", "$1")).distinct().collect(Collectors.toList());
  }

  @Test
  public void checkOffersTheNewestNewerReleaseOfTheCheckType() throws Exception {
    // The catalogue holds an older entry, a newer one of another type, and two newer ones of the
    // check type. 1.10.0 must beat 1.9.5, which holds only if versions are compared part by part
    // as numbers, since as text 1.10.0 sorts before 1.9.5.
    host.line("firmware catalogue [{\"version\":\"1.8.0\",\"type\":0,\"mcu\":1},"
        + "{\"version\":\"2.0.0\",\"type\":1,\"mcu\":1}," + RELEASE + ",{\"version\":\"1.9.5\",\"type\":0,\"mcu\":1}]");
    // Confirms the ring reports 1.9.0 before the check compares against it.
    assertEquals("resolve {\"version\":\"1.9.0\"}", host.line("CRPNativeModule.queryFirmwareVersion").toString());
    assertEquals("resolve {\"hasUpdate\":true,\"currentVersion\":\"1.9.0\",\"newVersion\":{\"version\":\"1.10.0\","
        + "\"changeNotes\":\"睡眠\",\"changeNotesEn\":\"Sleep\",\"type\":0,\"mcu\":1}}",
        settle(host.line("CRPNativeModule.checkFirmwareUpdate")).toString());
  }

  @Test
  public void checkAnswersLatestWhenNothingIsNewerAndFailsWithoutAServer() throws Exception {
    // An equal version and an older one both give hasUpdate false, and the answer has no
    // newVersion field.
    host.line("firmware catalogue [{\"version\":\"1.9.0\",\"type\":0,\"mcu\":1},{\"version\":\"1.8.9\",\"type\":0,\"mcu\":1}]");
    assertEquals("resolve {\"hasUpdate\":false,\"currentVersion\":\"1.9.0\"}",
        settle(host.line("CRPNativeModule.checkFirmwareUpdate")).toString());
    host.line("firmware off");
    // Without a server the check rejects at once, so its promise is read without settling it.
    assertEquals("reject CHECK_FIRMWARE_FAIL No firmware server set (caltenex.firmware.server)",
        host.line("CRPNativeModule.checkFirmwareUpdate").toString());
  }

  @Test
  public void upgradeSendsTheImageAndTheRingRunsTheNewVersion() throws Exception {
    host.line("firmware catalogue [" + RELEASE + "]");
    settle(host.line("CRPNativeModule.checkFirmwareUpdate"));
    // An empty platform argument is accepted, and the promise resolves true only after the whole
    // transfer.
    assertEquals("resolve true", settle(host.line("CRPNativeModule.startFirmwareUpgrade \"\"")).toString());
    assertEquals(List.of("download_start", "download_complete", "bootload_start", "bootload_complete",
        "progress_start", "progress", "completed"), otaPhases());
    // Halfway through, the progress event carries percent 50 with the message shown.
    assertTrue(host.events.contains("onOtaProgress {\"phase\":\"progress\",\"percent\":50,\"message\":\"升级中\"}"));
    assertEquals("resolve {\"version\":\"1.10.0\"}", host.line("CRPNativeModule.queryFirmwareVersion").toString());
  }

  @Test
  public void abortDuringTheTransferRejectsAndTheRingKeepsItsVersion() throws Exception {
    host.line("firmware catalogue [" + RELEASE + "]");
    settle(host.line("CRPNativeModule.checkFirmwareUpdate"));
    HostPromise start = host.line("CRPNativeModule.startFirmwareUpgrade \"bluetrum\"");
    // Waits until the transfer has reported 10 percent, so the abort lands mid-transfer rather
    // than before the download or after completion.
    for (int i = 0; i < 300 && !host.events.stream().anyMatch(e -> e.contains("\"percent\":10,")); i++) host.advance(100);
    assertEquals("resolve null", host.line("CRPNativeModule.abortFirmwareUpgrade").toString());
    assertEquals("reject OTA_ABORTED Firmware upgrade aborted", settle(start).toString());
    // The extra time lets late progress events arrive; the last phase must still be aborted and
    // the version unchanged.
    host.line("wait 6000");
    assertEquals("aborted", otaPhases().get(otaPhases().size() - 1));
    assertEquals("resolve {\"version\":\"1.9.0\"}", host.line("CRPNativeModule.queryFirmwareVersion").toString());
  }

  @Test
  public void upgradeErrorsRejectWithTheirCause() throws Exception {
    host.line("firmware catalogue [{\"version\":\"1.9.0\",\"type\":0,\"mcu\":1}]");
    settle(host.line("CRPNativeModule.checkFirmwareUpdate"));
    // Only 1.9.0 is listed, so the check finds nothing newer and the upgrade has no release to
    // use.
    assertEquals("reject OTA_ERROR No new firmware: check for an update first",
        settle(host.line("CRPNativeModule.startFirmwareUpgrade \"\"")).toString());
    // The entry now names missing.bin, which has no registered image, so the download is expected
    // to fail with HTTP 404.
    host.line("firmware catalogue [" + RELEASE.replace("r1100", "missing") + "]");
    settle(host.line("CRPNativeModule.checkFirmwareUpdate"));
    // A request for another platform is rejected on the release's mcu value before any download
    // starts.
    assertEquals("reject OTA_ERROR Firmware 1.10.0 is for mcu 1, not PLATFORM_GOODIX",
        settle(host.line("CRPNativeModule.startFirmwareUpgrade \"goodix\"")).toString());
    HostPromise download = settle(host.line("CRPNativeModule.startFirmwareUpgrade \"\""));
    assertTrue(download.toString(), download.toString().startsWith("reject OTA_ERROR Firmware download failed: HTTP 404"));
    // The failed download also ends the progress stream with an error phase at percent 0 and error
    // code 2.
    String last = host.events.get(host.events.size() - 1);
    assertTrue(last, last.startsWith("onOtaProgress {\"phase\":\"error\",\"percent\":0,\"message\":\"Firmware download failed")
        && last.endsWith(",\"errorCode\":\"2\"}"));
  }
}
