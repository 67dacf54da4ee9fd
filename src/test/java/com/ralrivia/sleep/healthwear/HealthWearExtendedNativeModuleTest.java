/*
 * Drives the extended wristband module by text command lines through a HostSession, running its
 * virtual clock so the band's replies arrive. Each check looks at two things: the promise a call
 * settles, and what the placed band stored in its settings map. Every test except the upgrade one
 * first links W1 through the main module, because the extended calls act on the connected band.
 * setting then reads Band.PLACED for W1 directly, so those assertions see the band's side rather
 * than what the module returned.
 */
package com.ralrivia.sleep.healthwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostPromise;
import standin.HostSession;
import standin.band.Band;

/** The wristband's settings, blood pressure, ECG records and firmware upgrade through the package as the host uses it. */
@RunWith(RobolectricTestRunner.class)
public class HealthWearExtendedNativeModuleTest {
  private static final String W1 = "AA:BB:CC:DD:EE:11";
  private HostSession host;

  @Before
  public void setUp() {
    host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));
  }

  /**
   * Adds the module prefix, issues the call and then runs the clock for ms. The promise comes back
   * whether or not it settled, so a caller passing 0 sees only results the module gives at once.
   */
  private HostPromise ext(String line, int ms) throws Exception {
    HostPromise p = host.line("HealthWearExtendedModule." + line);
    host.advance(ms);
    return p;
  }

  /**
   * Order matters here: the band must be placed before connect. The 5000 ms advance lets the link
   * and its post-connect setup finish before any extended call runs.
   */
  private void linked(String json) throws Exception {
    host.line("device band " + W1 + " " + json);
    host.line("HealthWearNativeModule.init \"{}\"");
    host.line("HealthWearNativeModule.connect \"" + W1 + "\"");
    host.advance(5000);
  }

  private Object setting(String name) {
    return Band.PLACED.get(W1).settings.get(name);
  }

  /**
   * Fails with the promise's own text unless it resolved, so a rejection shows its code instead of
   * a cast error.
   */
  private static Map<String, Object> map(HostPromise p) {
    assertTrue(String.valueOf(p), p.settled() && p.code == null);
    return ((ReadableMap) p.value).toHashMap();
  }

  @Test
  public void monitorAndAlarmSettingsAreStoredOnTheBand() throws Exception {
    linked("{}");
    assertEquals(true, ext("setHeartMonitor true 5", 300).value);
    assertEquals(true, ext("setTemperatureMonitor false 0", 300).value);
    assertEquals(true, ext("setHeartAlarm true 150", 300).value);
    assertEquals(true, ext("setSpo2Alarm true 90", 300).value);
    assertEquals(true, ext("setTemperatureAlarm true 38", 300).value);
    // The band holds the monitor interval ten times larger, so 5 becomes 50. The switched-off
    // temperature monitor carries 10 for the 0 it was given.
    assertEquals(Arrays.asList(1, 50), setting("heartMonitor"));
    assertEquals(Arrays.asList(false, 10), setting("temperatureMonitor"));
    // The enable flag goes out as 1 for heart and SpO2 but as true for temperature. The heart
    // alarm also gains a trailing 0.
    assertEquals(Arrays.asList(1, 150, 0), setting("heartAlarm"));
    assertEquals(Arrays.asList(1, 90), setting("bloodOxygenAlarm"));
    assertEquals(Arrays.asList(true, 38), setting("temperatureAlarm"));
    // Once the link has dropped, the setter resolves false instead of rejecting.
    host.line("band " + W1 + " drop");
    assertEquals(false, ext("setHeartMonitor true 5", 300).value);
  }

  @Test
  public void goalsAndProfileAreStoredOnTheBand() throws Exception {
    linked("{}");
    assertEquals(true, ext("setStepGoal 8000", 300).value);
    assertEquals(true, ext("setSleepGoal 480", 300).value);
    assertEquals(true, ext("setUserProfile {\"height\":182,\"age\":41}", 300).value);
    // Each goal has its own three-value list: steps take the first slot of goal0 and sleep minutes
    // the second slot of goal3. The profile fills height and age, and the band holds 65 and 0 in
    // the slots the profile leaves out.
    assertEquals(Arrays.asList(8000, 0, 0), setting("goal0"));
    assertEquals(Arrays.asList(0, 480, 0), setting("goal3"));
    assertEquals(Arrays.asList(182, 65, 0, 41), setting("userInfo"));
  }

  @Test
  public void findDeviceAndRunMode() throws Exception {
    linked("{}");
    assertEquals(true, ext("findDevice", 300).value);
    assertEquals(Arrays.asList(1, 5, 2), setting("findDevice"));
    assertEquals(true, ext("appRunMode 3 600", 300).value);
    assertEquals(Arrays.asList(3, 600), setting("runMode"));
    assertEquals(true, ext("appRunModeEnd 3", 300).value);
    // Ending the run mode removes the band's entry, so the lookup gives null.
    assertEquals(null, setting("runMode"));
  }

  @Test
  public void bloodMeasurementGivesTheBandsPressureAndFailsOffTheWrist() throws Exception {
    linked("{\"sbp\":118,\"dbp\":76,\"heartRate\":70}");
    // The argument's 125 goes only into the calibration. The reading returned is the band's own
    // 118/76.
    Map<String, Object> m = map(ext("startBloodMeasurement {\"sbp\":125}", 5000));
    assertEquals(0, m.get("code"));
    assertEquals(118, m.get("sbp"));
    assertEquals(76, m.get("dbp"));
    // 125 comes from the argument. The other calibration values are what the module sends when the
    // argument leaves them out.
    assertEquals(Arrays.asList(0, 125, 80, 70, 170, 65, 30, 0), setting("bloodCalibration"));
    assertEquals(Arrays.asList(0, 1), map(ext("getMeasurementFunction", 300)).get("bytes"));
    // Taking the band off the wrist makes the same measurement reject with the blood-pressure
    // failure code.
    host.line("band " + W1 + " set {\"worn\":false}");
    HostPromise failed = ext("startBloodMeasurement {}", 5000);
    assertEquals("BP_MEASURE_FAILED", failed.code);
  }

  @Test
  public void ecgRecordsDownloadAnalyseAndDelete() throws Exception {
    // Each gap writes one four-sample beat and then zeros up to the gap, so beats fall 200, 260,
    // 150, 280 and 170 samples apart. That is 1060 samples, and the closing five make 1065. The
    // download keeps one sample in three, 355 in all.
    StringBuilder samples = new StringBuilder("[");
    int[] gaps = {200, 260, 150, 280, 170};
    for (int gap : gaps) {
      samples.append("0,300,900,300,");
      for (int i = 4; i < gap; i++) samples.append("0,");
    }
    samples.append("0,300,900,300,0]");
    linked("{\"ecgRecords\":[{\"time\":1765000000000,\"sn\":7,\"samples\":" + samples + "}]}");
    Map<String, Object> download = map(ext("downloadEcgRecord 7", 300));
    assertEquals(1065, download.get("sampleCount"));
    assertEquals(355, ((List<?>) download.get("samples")).size());
    Map<String, Object> ai = map(ext("getEcgAiDiagnosis", 300));
    // At 250 samples a second, the mean gap of 212 samples is 0.848 s, about 71 beats a minute.
    // Expressed in ms the gaps are 800, 1040, 600, 1120 and 680. Their population standard
    // deviation is about 201, the hrv expected, and that irregularity is flagged as atrial
    // fibrillation.
    assertEquals(71, ai.get("heartRate"));
    assertEquals(true, ai.get("atrialFibrillation"));
    assertEquals(201, ai.get("hrv"));
    assertEquals("ok", ai.get("aiStatus"));
    // A serial number with no stored record rejects with the download failure code.
    assertEquals("ECG_DOWNLOAD_FAILED", ext("downloadEcgRecord 8", 300).code);
    // Deletion is keyed by the record's time, not its serial. A second delete finds nothing and
    // resolves false, and serial 7 can then no longer be downloaded.
    assertEquals(true, ext("deleteEcgRecord 1765000000000", 300).value);
    assertEquals(false, ext("deleteEcgRecord 1765000000000", 300).value);
    assertEquals("ECG_DOWNLOAD_FAILED", ext("downloadEcgRecord 7", 300).code);
  }

  @Test
  public void otaSendsTheImageWithProgressThenFindsItLatest() throws Exception {
    host.line("device band " + W1 + " {}");
    // With the band placed but not linked, the upgrade rejects NO_MAC rather than complaining
    // about the nonexistent path.
    assertEquals("NO_MAC", ext("startOtaUpgrade \"/nowhere.bin\"", 300).code);
    linked("{}");
    // A 0 ms advance is enough here, because the force-upgrade flag is read and set without
    // waiting on the band.
    assertEquals(false, ext("isForceOta", 0).value);
    ext("setOtaMode true", 0);
    assertEquals(true, ext("isForceOta", 0).value);
    File image = File.createTempFile("band", ".bin");
    image.deleteOnExit();
    // A 4096-byte image of zeros yields ten progress events, ending at 100, and a promise resolved
    // with null.
    Files.write(image.toPath(), new byte[4096]);
    HostPromise p = ext("startOtaUpgrade \"" + image + "\"", 3000);
    assertEquals(null, p.value);
    assertTrue(p.settled() && p.code == null);
    assertEquals(10, host.events.stream().filter(e -> e.startsWith("onOtaProgress")).count());
    assertTrue(host.events.contains("onOtaProgress {\"progress\":100}"));
    // Sending the same image again settles with no new progress events, since the band now reports
    // it as the latest. A missing file rejects with OTA_ERROR.
    assertTrue(ext("startOtaUpgrade \"" + image + "\"", 300).settled());
    assertEquals(10, host.events.stream().filter(e -> e.startsWith("onOtaProgress")).count());
    assertEquals("OTA_ERROR", ext("startOtaUpgrade \"" + image + ".missing\"", 300).code);
  }
}
