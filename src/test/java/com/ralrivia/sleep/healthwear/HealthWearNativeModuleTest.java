/*
 * Drives the main wristband module through a HostSession, which turns each text line into a bridge
 * call or a change on a placed band. The session records every event the module emits in
 * host.events and runs a virtual clock on advance. Tests place bands with a JSON of their
 * readings, link W1 with linked, then check the promise's value or rejection code and count events
 * by prefix. Calls follow init and, for most of them, a finished connect. A call made while the
 * band is busy rejects, except syncSleep, which waits.
 */
package com.ralrivia.sleep.healthwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostPromise;
import standin.HostSession;
import standin.band.Band;

/** The wristband module through the package as the host uses it, against placed stand-in bands. */
@RunWith(RobolectricTestRunner.class)
public class HealthWearNativeModuleTest {
  private static final String W1 = "AA:BB:CC:DD:EE:11";
  /**
   * Two nights. The later one, ago 600, totals deep 90 + light 240 + rem 60 = 390 minutes with
   * awake time left out, which is what the sleep tests expect.
   */
  private static final String SLEEP = "\"sleep\":[{\"ago\":1900,\"deep\":80,\"light\":200,\"rem\":50,\"awake\":30},"
      + "{\"ago\":600,\"deep\":90,\"light\":240,\"rem\":60,\"awake\":20}]";
  /** One heartbeat of 200 samples (250 a second): 75 beats a minute when repeated. */
  private static final String ECG;

  static {
    // Seven shaped samples peak at 900. Indices 7 to 199 then alternate blocks of twenty 10s and
    // twenty 0s, so each beat is exactly 200 samples.
    StringBuilder s = new StringBuilder("\"ecg\":[0,40,300,900,350,-120,0");
    for (int i = 7; i < 200; i++) s.append(",").append(i % 40 < 20 ? 10 : 0);
    ECG = s.append("]").toString();
  }

  private HostSession host;

  @Before
  public void setUp() {
    host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));
  }

  /**
   * Issues the call without moving the clock, so only results the module settles at once are
   * visible.
   */
  private HostPromise call(String line) throws Exception {
    return host.line("HealthWearNativeModule." + line);
  }

  private HostPromise callAndWait(String line, int ms) throws Exception {
    HostPromise p = call(line);
    host.advance(ms);
    return p;
  }

  private void band(String mac, String json) throws Exception {
    host.line("device band " + mac + " " + json);
  }

  /** As the app starts: init, then W1 comes into range with those readings; links it and lets the post-connect setup run. */
  private void linked(String json) throws Exception {
    // Unlike the extended tests, init comes before the band is placed. connect must resolve within
    // 5000 ms of virtual time, which also covers the post-connect setup.
    call("init \"{}\"");
    band(W1, json);
    assertResolved(callAndWait("connect \"" + W1 + "\"", 5000));
  }

  private static void assertResolved(HostPromise p) {
    assertTrue(String.valueOf(p), p.settled() && p.code == null);
  }

  private static void assertRejected(String code, HostPromise p) {
    assertTrue(String.valueOf(p), p.settled());
    assertEquals(String.valueOf(p), code, p.code);
  }

  private static Map<String, Object> map(HostPromise p) {
    assertResolved(p);
    return ((ReadableMap) p.value).toHashMap();
  }

  /**
   * Accepts whatever numeric type the map holds, so Integer and Double values compare alike.
   */
  private static int number(Map<?, ?> m, String key) {
    return ((Number) m.get(key)).intValue();
  }

  /**
   * Counts events whose text begins with prefix. A longer prefix therefore pins field values and
   * their order in the JSON.
   */
  private long events(String prefix) {
    return host.events.stream().filter(e -> e.startsWith(prefix)).count();
  }

  @Test
  public void initThenScanReportsEachPlacedBandOnceAndEnds() throws Exception {
    // Of four bands only two are reported: the one named COOLRING 2 and the one with a five-part
    // MAC are filtered out. The empty name is reported as "HealthWear", and battery appears only
    // for the band placed with one.
    band(W1, "{\"name\":\"W1\",\"rssi\":-51,\"battery\":80}");
    band("AA:BB:CC:DD:EE:22", "{\"name\":\"\",\"rssi\":-70}");
    band("AA:BB:CC:DD:EE:33", "{\"name\":\"COOLRING 2\"}");
    band("AA:BB:CC:DD:EE", "{\"name\":\"Short\"}");
    HostPromise init = call("init \"{}\"");
    assertResolved(init);
    assertNull(init.value);
    // The 3000 ms scan gets 5500 ms so that it has ended before the second scan starts.
    assertResolved(callAndWait("startScan 3000", 5500));
    assertTrue(host.events.contains("onScanResult {\"mac\":\"AA:BB:CC:DD:EE:11\",\"name\":\"W1\",\"rssi\":-51,\"battery\":80}"));
    assertTrue(host.events.contains("onScanResult {\"mac\":\"AA:BB:CC:DD:EE:22\",\"name\":\"HealthWear\",\"rssi\":-70}"));
    assertEquals(2, events("onScanResult"));
    // The scan ends (state 2) after at least 5 s, and a new scan reports the bands again.
    callAndWait("startScan 1000", 1500);
    assertEquals(4, events("onScanResult"));
  }

  @Test
  public void connectLinksTheBandAndDisconnectDropsIt() throws Exception {
    linked("{\"battery\":80}");
    assertEquals(Boolean.TRUE, call("isConnected").value);
    assertTrue(host.events.contains("onConnectionStateChange {\"connected\":true,\"mac\":\"AA:BB:CC:DD:EE:11\"}"));
    // Linking emits exactly one capabilities update.
    assertEquals(1, events("onCapabilitiesUpdate"));
    assertResolved(callAndWait("disconnect", 500));
    assertEquals(Boolean.FALSE, call("isConnected").value);
    assertTrue(host.events.contains("onConnectionStateChange {\"connected\":false}"));
  }

  @Test
  public void connectRejectsAnEmptyOrMalformedMacAndASecondConnect() throws Exception {
    band(W1, "{}");
    // A 16-character MAC is rejected like an empty one, with no wait.
    assertRejected("INVALID_MAC", call("connect \"\""));
    assertRejected("INVALID_MAC", call("connect \"AA:BB:CC:DD:EE:1\""));
    HostPromise first = call("connect \"" + W1 + "\"");
    // Issued before the first settles, the second connect rejects BUSY while the first goes on to
    // resolve.
    HostPromise second = call("connect \"" + W1 + "\"");
    host.advance(2000);
    assertResolved(first);
    assertRejected("BUSY", second);
  }

  @Test
  public void aDroppedLinkIsReportedAndConnectTimesOutWithoutABand() throws Exception {
    linked("{}");
    // A drop started by the band reports error "disconnect". Connecting to a MAC with no placed
    // band rejects once its time limit, under 46 s, runs out.
    host.line("band " + W1 + " drop");
    assertTrue(host.events.contains(
        "onConnectionStateChange {\"connected\":false,\"mac\":\"AA:BB:CC:DD:EE:11\",\"error\":\"disconnect\"}"));
    assertEquals(Boolean.FALSE, call("isConnected").value);
    assertRejected("CONNECT_FAILED", callAndWait("connect \"AA:BB:CC:DD:EE:99\"", 46_000));
  }

  @Test
  public void refreshReadsTheBandAndLiveReadingsArrive() throws Exception {
    linked("{\"battery\":64,\"charging\":true,\"firmware\":\"1.4.2\",\"steps\":5234}");
    Map<String, Object> m = map(callAndWait("refreshBandData", 1000));
    assertEquals(64, number(m, "battery"));
    assertEquals(true, m.get("charging"));
    assertEquals("1.4.2", m.get("firmwareVersion"));
    assertEquals(5234, number(m, "steps"));
    // Changing the band's live values pushes an onVitalsUpdate carrying the stored battery and
    // charging plus the new steps. The exercise block arrives separately as onSportRealData.
    host.line("band " + W1 + " set {\"steps\":6000,\"exercise\":{\"steps\":120,\"distance\":90,\"calories\":8,\"heartRate\":110}}");
    assertTrue(host.events.contains(
        "onVitalsUpdate {\"battery\":64,\"charging\":true,\"steps\":6000,\"mac\":\"AA:BB:CC:DD:EE:11\"}"));
    assertTrue(host.events.contains("onSportRealData {\"calories\":8,\"distance\":90,\"steps\":120,\"heartRate\":110}"));
  }

  @Test
  public void withoutAStepCountOnlyTodaysSportRecordsGiveTheSteps() throws Exception {
    // The band has no step count and its only sport record is not from today, so the refresh
    // leaves steps out.
    linked("{\"sport\":[{\"ago\":1500,\"steps\":3000}]}");
    assertFalse(map(callAndWait("refreshBandData", 1000)).containsKey("steps"));
  }

  @Test
  public void theBandsRealDataIsReadOnceTheLinkIsSetUp() throws Exception {
    linked("{\"heartRate\":71,\"spo2\":97}");
    // Exactly one update carries the band's heart rate and SpO2, read once the link is set up.
    assertEquals(1, events("onVitalsUpdate {\"charging\":false,\"heartRate\":71,\"spo2\":97"));
  }

  @Test
  public void callsWhileNotConnectedRejectNotConnected() throws Exception {
    band(W1, "{}");
    call("init \"{}\"");
    // syncSleep rejects here but is missing from the busy list below, because while the band is
    // busy it waits instead.
    for (String line : new String[] {"refreshBandData", "runMeasurement \"spo2\"", "syncSleep",
        "syncAllHealthData", "startEcg", "listEcgRecords", "setEcgHandWear 1"}) {
      assertRejected("NOT_CONNECTED", call(line));
    }
  }

  @Test
  public void callsDuringAMeasurementRejectBusy() throws Exception {
    linked("{\"heartRate\":70}");
    // The heart-rate measurement holds the band for about 6 s, and every other call made meanwhile
    // rejects BUSY.
    HostPromise measuring = call("runMeasurement \"heart_rate\"");
    for (String line : new String[] {"refreshBandData", "runMeasurement \"spo2\"", "syncAllHealthData",
        "startEcg", "listEcgRecords", "setEcgHandWear 1"}) {
      assertRejected("BUSY", call(line));
    }
    host.advance(6000);
    assertEquals(70, number(map(measuring), "heartRate"));
  }

  @Test
  public void eachTypeKeyMeasuresItsReadingAndOneTheBandCannotTakeFails() throws Exception {
    linked("{\"heartRate\":70,\"sbp\":121,\"dbp\":79,\"temperature\":36.6,\"hrv\":44,\"stress\":3.5}");
    assertEquals(70, number(map(callAndWait("runMeasurement \"heart_rate\"", 6000)), "heartRate"));
    assertEquals(121, number(map(callAndWait("runMeasurement \"bp\"", 6000)), "sbp"));
    assertEquals(36.6, (Double) map(callAndWait("runMeasurement \"temp\"", 6000)).get("temperature"), 1e-9);
    assertEquals(44, number(map(callAndWait("runMeasurement \"hrv\"", 6000)), "hrv"));
    // Stress of 3.5 on the band comes back as 35, ten times larger.
    assertEquals(35, number(map(callAndWait("runMeasurement \"stress\"", 6000)), "stress"));
    // No SpO2 on this band: "spo2" and the default (heart rate, then SpO2) get the failure status.
    assertRejected("MEASURE_FAILED", callAndWait("runMeasurement \"spo2\"", 6000));
    // The default run needs the longer 10 s advance. Its rejection carries the module's fixed
    // failure message, checked word for word.
    HostPromise health = callAndWait("runMeasurement null", 10_000);
    assertRejected("MEASURE_FAILED", health);
    assertEquals("手环测量失败，请佩戴后重试", health.message);
  }

  @Test
  public void aMeasurementOffTheWristFails() throws Exception {
    linked("{\"heartRate\":70,\"worn\":false}");
    // With worn false even a single reading fails, with the same message as the SpO2 failure.
    HostPromise p = callAndWait("runMeasurement \"single\"", 6000);
    assertRejected("MEASURE_FAILED", p);
    assertEquals("手环测量失败，请佩戴后重试", p.message);
  }

  @Test
  public void syncSleepGivesTheLatestNight() throws Exception {
    linked("{" + SLEEP + "}");
    // The latest night's 390 minutes and deep 90 come back along with both nights in the history.
    // One onSleepData event carries the same totals.
    Map<String, Object> m = map(callAndWait("syncSleep", 2000));
    assertEquals(390, number(m, "totalMinutes"));
    assertEquals(90, number(m, "deepMinutes"));
    assertEquals(2, ((List<?>) m.get("sleepHistory")).size());
    assertEquals(1, events("onSleepData {\"totalMinutes\":390,\"deepMinutes\":90"));
  }

  @Test
  public void anEmptySleepReadReconnectsAndReadsAgain() throws Exception {
    linked("{}");
    // With no sleep on the band the first read comes back empty, so the promise stays pending
    // while the module drops and relinks. Once sleep is placed, the re-read resolves it within 8
    // s.
    HostPromise p = callAndWait("syncSleep", 1500);
    assertFalse(p.settled());
    host.line("band " + W1 + " set {" + SLEEP + "}");
    host.advance(8000);
    assertEquals(390, number(map(p), "totalMinutes"));
    assertTrue(events("onConnectionStateChange {\"connected\":false,\"mac\":\"AA:BB:CC:DD:EE:11\",\"error\"") > 0);
    // Four connected:true events appear in all: one from linked and the rest from relinking.
    assertEquals(4, events("onConnectionStateChange {\"connected\":true"));
  }

  @Test
  public void syncSleepWaitsWhileBusyAgainAfterABusyReject() throws Exception {
    linked("{" + SLEEP + ",\"heartRate\":70}");
    // While the live ECG holds the band, syncSleep waits and then rejects BUSY within 7 s.
    assertResolved(callAndWait("startEcg", 500));
    assertRejected("BUSY", callAndWait("syncSleep", 7000));
    assertResolved(callAndWait("stopEcg", 500));
    assertResolved(callAndWait("startEcg", 500));
    // A BUSY reject does not end later waits. A new syncSleep during the next ECG stays pending
    // and resolves once stopEcg frees the band.
    HostPromise again = callAndWait("syncSleep", 1000);
    assertFalse(again.settled());
    callAndWait("stopEcg", 3000);
    assertEquals(390, number(map(again), "totalMinutes"));
  }

  @Test
  public void historySyncMergesEveryTypeThenDeletesItFromTheBand() throws Exception {
    // Each record list feeds one history type. The sport record at ago 90 supplies the 3000 steps,
    // and the newer heart reading, 74, becomes the latest.
    linked("{\"battery\":80," + SLEEP + ",\"sport\":[{\"ago\":90,\"steps\":3000}],"
        + "\"heart\":[{\"ago\":60,\"heartRate\":70},{\"ago\":30,\"heartRate\":74}],"
        + "\"blood\":[{\"ago\":50,\"sbp\":121,\"dbp\":79}],\"metrics\":[{\"ago\":40,\"spo2\":97,\"temperature\":36.6}],"
        + "\"body\":[{\"ago\":20,\"stress\":3.5,\"hrv\":45.3}],\"comprehensive\":[{\"ago\":25,\"bloodSugar\":5.6}],"
        + "\"workouts\":[{\"ago\":300,\"minutes\":40,\"mode\":1,\"steps\":4200}],\"physio\":[{\"ago\":200,\"minutes\":15,\"mode\":2}]}");
    Map<String, Object> root = map(callAndWait("syncAllHealthData", 4000));
    assertEquals(390, number(root, "totalMinutes"));
    assertEquals(3000, number(root, "steps"));
    assertEquals(74, number(root, "heartRate"));
    assertEquals(121, number(root, "sbp"));
    assertEquals(97, number(root, "spo2"));
    assertEquals(3.5, (Double) root.get("stress"), 1e-9);
    assertEquals(5.6, (Double) root.get("bloodSugar"), 1e-9);
    assertEquals(1, ((List<?>) root.get("workoutHistory")).size());
    assertEquals(1, ((List<?>) root.get("physiotherapyHistory")).size());
    // Nine types appear in the root, and a single onHealthHistorySync event is sent.
    assertEquals(9, ((Map<?, ?>) root.get("types")).size());
    assertEquals(1, events("onHealthHistorySync"));
    // Synced records are deleted from the band, so a second sync finds no sleep and no workouts.
    Map<String, Object> second = map(callAndWait("syncAllHealthData", 4000));
    assertFalse(second.containsKey("totalMinutes"));
    assertFalse(second.containsKey("workoutHistory"));
  }

  @Test
  public void capabilitiesFollowTheBandsFunctions() throws Exception {
    // Function names match in either spelling, isHasSleep or IS_HAS_MF_ECG. steps stays false
    // because it isn't listed, and the map holds 20 keys.
    linked("{\"functions\":[\"isHasSleep\",\"IS_HAS_MF_ECG\"]}");
    Map<String, Object> caps = map(call("getDeviceCapabilities"));
    assertEquals(true, caps.get("sleep"));
    assertEquals(true, caps.get("ecg"));
    assertEquals(false, caps.get("steps"));
    assertEquals(20, caps.size());
  }

  @Test
  public void liveEcgStreamsTheBandsSamplesAndStopGivesTheAnalysis() throws Exception {
    linked("{\"heartRate\":76,\"hrv\":41," + ECG + "}");
    // The wrist side is set first. After 12 s the stream has sent one good-contact event, over 50
    // waveform events and at least 10 live metrics with the band's heart rate.
    assertResolved(callAndWait("setEcgHandWear 1", 500));
    assertResolved(callAndWait("startEcg", 500));
    host.advance(12_000);
    assertEquals(1, events("onEcgContactStatus {\"contactOk\":true"));
    assertTrue(events("onEcgWaveform") > 50);
    assertTrue(events("onEcgLiveMetrics {\"heartRate\":76") >= 10);
    // heart, 75, is computed from the 200-sample beat at 250 a second, while heartRate 76 and hrv
    // 41 are the band's values. 12 s at 250 a second is 3000 samples, and at least 2800 must
    // arrive.
    Map<String, Object> m = map(callAndWait("stopEcg", 500));
    assertEquals("ok", m.get("aiStatus"));
    assertEquals(75, number(m, "heart"));
    assertEquals(76, number(m, "heartRate"));
    assertEquals(41, number(m, "hrv"));
    assertTrue(number(m, "sampleCount") >= 2800);
  }

  @Test
  public void aShortEcgIsInsufficientAndADropRejectsAPendingStart() throws Exception {
    linked("{\"heartRate\":76," + ECG + "}");
    // Stopping with nothing running rejects ECG_NOT_ACTIVE.
    assertRejected("ECG_NOT_ACTIVE", call("stopEcg"));
    assertResolved(callAndWait("startEcg", 2000));
    // Taking the band off sends one bad-contact event. Stopping after about 2 s of recording then
    // gives the insufficient status.
    host.line("band " + W1 + " set {\"worn\":false}");
    assertEquals(1, events("onEcgContactStatus {\"contactOk\":false"));
    assertEquals("insufficient", map(callAndWait("stopEcg", 500)).get("aiStatus"));
    // A start still pending when the link drops rejects DISCONNECTED.
    HostPromise start = call("startEcg");
    host.line("band " + W1 + " drop");
    assertRejected("DISCONNECTED", start);
  }

  @Test
  public void aStopWhileTheStartIsUnderWayKeepsTheBandsTestOff() throws Exception {
    linked("{\"heartRate\":76," + ECG + "}");
    // The stop comes while the band is still setting the wrist side.
    HostPromise start = callAndWait("startEcg", 150);
    HostPromise stop = call("stopEcg");
    host.advance(3000);
    assertRejected("ECG_STOPPED", start);
    assertResolved(stop);
    // The stop wins: the pending start rejects ECG_STOPPED, and the band's ecgTest setting ends
    // false rather than left on.
    assertEquals(false, Band.PLACED.get(W1).settings.get("ecgTest"));
  }

  @Test
  public void listEcgRecordsGivesTheStoredOnes() throws Exception {
    // The first record's time comes back as startTimeMs, a double, and its sn as collectSN. The
    // second record, placed with only ago, is given collectSN 2.
    linked("{\"ecgRecords\":[{\"time\":1765000000000,\"sn\":7,\"samples\":[0,900,0,0]},{\"ago\":5}]}");
    Map<String, Object> m = map(callAndWait("listEcgRecords", 500));
    List<?> records = (List<?>) m.get("records");
    assertEquals(2, records.size());
    Map<?, ?> first = (Map<?, ?>) records.get(0);
    assertEquals(1765000000000.0, (Double) first.get("startTimeMs"), 0);
    assertEquals(7, number(first, "collectSN"));
    assertEquals(2, number((Map<?, ?>) records.get(1), "collectSN"));
  }
}
