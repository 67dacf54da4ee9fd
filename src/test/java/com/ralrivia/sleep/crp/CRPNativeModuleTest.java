/*
 * Exercises the ring module's calls once a link is up: time and user settings, battery and steps,
 * sleep sync, the snapshot refresh, on-demand measurements, timing monitors and their histories,
 * device info, and workouts. Each test places one ring whose RING line sets every value the
 * assertions read, connects through connect(), then calls module methods by name. It checks the
 * promise text, the recorded events, or what the session prints. The printed log is kept in a byte
 * stream, so tests can count command lines sent to the ring and read its show dump. The last tests
 * cover calls made with no link, overlapping calls, and replies that never arrive.
 */
package com.ralrivia.sleep.crp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostPromise;
import standin.HostSession;
import standin.Json;

/** The ring's jobs after the link is up, against the stand-in ring as the host places it. */
@RunWith(RobolectricTestRunner.class)
public class CRPNativeModuleTest {
  private static final String MAC = "AA:BB:CC:DD:EE:01";
  /**
   * Each sleep entry gives a stage as name, start and end clock time, and yesterday's night starts
   * at 23:30 and runs past midnight. The history arrays supply the today and yesterday series, and
   * the refresh test reads their last values.
   */
  private static final String RING = "device ring " + MAC + " {\"name\":\"R10\",\"battery\":87,\"steps\":5234,"
      + "\"distance\":3900,\"calories\":180,\"firmware\":\"1.2.3\",\"heartRate\":72,\"spo2\":98,\"stress\":35,"
      + "\"temperature\":36.5,\"timing\":{\"temp\":30},"
      + "\"history\":{\"heartRate\":{\"today\":[62,64,70],\"interval\":30},\"spo2\":{\"today\":[97,96]},"
      + "\"hrv\":{\"today\":[45,50]},\"stress\":{\"yesterday\":[40,41]},\"temp\":{\"today\":[36.4,36.6]}},"
      + "\"sleep\":{\"today\":[[\"light\",\"00:10\",\"01:00\"],[\"deep\",\"01:00\",\"03:00\"],[\"rem\",\"03:00\",\"04:00\"],"
      + "[\"awake\",\"04:00\",\"04:10\"]],\"yesterday\":[[\"light\",\"23:30\",\"00:30\"],[\"deep\",\"00:30\",\"01:00\"]]},"
      + "\"gomore\":{\"supported\":true,\"level\":2,\"keySaved\":true,\"euid\":\"0A1B2C3D\"},\"workoutTypes\":[1,2,5],"
      + "\"workouts\":[{\"type\":1,\"ago\":120,\"minutes\":30,\"steps\":3000,\"distance\":2100,\"calories\":150,"
      + "\"heartRates\":[110,125]}],\"dailyWorkouts\":[{\"type\":0,\"ago\":600,\"minutes\":480,\"steps\":5234,\"calories\":210}]}";
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private HostSession host;

  @Before
  public void setUp() {
    // Autoflush is on, so printed() sees every line as soon as it is written.
    host = new HostSession(new PrintStream(out, true));
  }

  /** Places the ring, connects and lets the handshake and its refresh run; then forgets the events so far. */
  private void connect() throws Exception {
    host.line("bluetooth on");
    host.line(RING);
    HostPromise p = call("connect \"" + MAC + "\"");
    // 4000 ms covers the handshake and the refresh it triggers; clearing the events afterwards
    // leaves each test only the events its own calls cause.
    host.line("wait 4000");
    assertEquals("resolve true", p.toString());
    host.events.clear();
  }

  private HostPromise call(String method) throws Exception {
    return host.line("CRPNativeModule." + method);
  }

  private String answer(String method) throws Exception {
    return call(method).toString();
  }

  private JSONObject map(HostPromise p) throws Exception {
    return new JSONObject(Json.write(p.value));
  }

  private String printed() {
    return out.toString();
  }

  private int count(String text) {
    // Splitting on the quoted literal with limit -1 keeps trailing empty parts, so the part count
    // minus one is the number of occurrences; a log x<- 2/1 ending in the marker splits into 2
    // parts, giving a count of 1.
    return printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  @Test
  public void syncTimeSetsTheRingClock() throws Exception {
    connect();
    // Counting before and after shows that syncTime sends exactly one such command line.
    int before = count("<- 2/1 ");
    assertEquals("resolve null", answer("syncTime"));
    assertEquals(before + 1, count("<- 2/1 "));
    host.line("ring " + MAC + " show");
    // The pattern allows a one-second difference between the phone and ring clocks.
    assertTrue(printed(), printed().matches("(?s).*clock set (\\+0|-1) s from the phone.*"));
  }

  @Test
  public void userInfoGoesToTheRingInItsOrder() throws Exception {
    connect();
    assertEquals("resolve null", answer("setUserInfo {\"height\":180,\"weight\":75,\"age\":40,\"gender\":1,\"stepsLength\":75}"));
    host.line("ring " + MAC + " show");
    // The ring dump lists weight, height, gender, age and step length in that order, not in the
    // order the map gave them.
    assertTrue(printed(), printed().contains("user weight=75 height=180 gender=1 age=40 stepLength=75"));
  }

  @Test
  public void batteryComesFromTheRingAndItsChanges() throws Exception {
    connect();
    assertEquals("resolve {\"battery\":87,\"charging\":false}", answer("queryBattery"));
    host.line("ring " + MAC + " set {\"battery\":64}");
    // A battery change on the ring's side pushes one vitals event with the MAC, and the next query
    // returns the new level.
    assertEquals(java.util.List.of("onVitalsUpdate {\"battery\":64,\"charging\":false,\"mac\":\"" + MAC + "\"}"), host.events);
    assertEquals("resolve {\"battery\":64,\"charging\":false}", answer("queryBattery"));
  }

  @Test
  public void stepsAreReadFromTheRing() throws Exception {
    connect();
    host.line("ring " + MAC + " set {\"steps\":6100}");
    // Clearing here drops anything the set caused, so only the sync's own steps event is counted.
    host.events.clear();
    assertEquals("resolve {\"steps\":6100,\"distance\":3900,\"calories\":180}", answer("syncSteps"));
    assertEquals(java.util.List.of("onStepsUpdate {\"steps\":6100,\"distance\":3900,\"calories\":180}"), host.events);
  }

  @Test
  public void sleepSyncGivesBothNightsAndTheLatestAsResult() throws Exception {
    connect();
    HostPromise p = call("syncSleep");
    // A second sync while the first is running rejects BUSY straight away.
    assertEquals("reject BUSY Sleep sync in progress", answer("syncSleep"));
    host.line("wait 1000");
    JSONObject r = map(p);
    // Today's stages: light 00:10 to 01:00 is 50, deep 01:00 to 03:00 is 120, rem is 60 and awake
    // is 10; the total of 230 is light plus deep plus rem, so awake time is not in it.
    assertEquals(230, r.getInt("totalMinutes"));
    assertEquals(120, r.getInt("deepMinutes"));
    assertEquals(50, r.getInt("lightMinutes"));
    assertEquals(60, r.getInt("remMinutes"));
    assertEquals(10, r.getInt("awakeMinutes"));
    assertEquals(2, r.getJSONArray("history").length());
    // Two nights give two onSleepData events but one batch event holding both, with today first.
    assertEquals(2, host.events.stream().filter(e -> e.startsWith("onSleepData ")).count());
    String batch = host.events.stream().filter(e -> e.startsWith("onSleepNightBatch ")).findFirst().orElse("none");
    JSONObject nights = new JSONObject(batch.substring(batch.indexOf(' ') + 1));
    assertEquals(2, nights.getJSONArray("nights").length());
    JSONObject yesterday = nights.getJSONArray("nights").getJSONObject(1);
    // Yesterday's light stage runs 23:30 to 00:30, which is 60 minutes, and deep runs 00:30 to
    // 01:00, which is 30, so start to end spans 90 minutes.
    assertEquals(90, yesterday.getInt("totalMinutes"));
    assertEquals(90 * 60000L, yesterday.getLong("endTimeMs") - yesterday.getLong("startTimeMs"));
    // The night crosses midnight: its deep stage at 00:30 is an hour after the start, on the next date.
    long deep = yesterday.getJSONArray("sleepStages").getJSONObject(1).getLong("timestamp");
    assertEquals(60 * 60000L, deep - yesterday.getLong("startTimeMs"));
    // The start at 23:30 lies 1410 minutes after sleepDayMs, so sleepDayMs is the midnight that
    // opens the night's first date, and 00:30 on the next date is 1440 + 30 minutes past it.
    assertEquals((1440 + 30) * 60000L, deep - yesterday.getLong("sleepDayMs"));
  }

  @Test
  public void refreshGathersTheSnapshot() throws Exception {
    connect();
    HostPromise p = call("refreshBandData");
    host.line("wait 4000");
    // Each vital is the last value of today's history rather than the ring's current reading: 70
    // from 62, 64, 70 instead of 72, and 96 from 97, 96 instead of 98. Temperature 36.6 passes
    // through a float, so its JSON text is rounded back before the comparison.
    assertEquals("{\"steps\":5234,\"heartRate\":70,\"spo2\":96,\"hrv\":50,\"temperature\":36.6,"
        + "\"wearing\":false,\"battery\":87}", map(p).toString().replace("36.599998474121094", "36.6"));
  }

  @Test
  public void heartRateMeasurementShowsLiveValuesAndEndsWithTheResult() throws Exception {
    connect();
    HostPromise p = call("measureHeartRate");
    // A second measurement while the first runs rejects BUSY.
    assertEquals("reject BUSY Heart rate measure in progress", answer("measureHeartRate"));
    host.line("wait 4000");
    assertEquals("resolve null", p.toString());
    assertTrue(host.events.toString(), host.events.size() >= 2);
    // Every live event carries the ring's 72 and is flagged measured; the call itself resolves
    // null, so values reach the app only as events.
    assertTrue(host.events.toString(), host.events.stream().allMatch(e -> e.startsWith("onVitalsUpdate {\"heartRate\":72,") && e.endsWith("\"measured\":true}")));
    // The printed log must show this command line sent to the ring.
    assertTrue(printed().contains("<- 1/9 00"));
  }

  @Test
  public void spo2MeasurementReportsTheReading() throws Exception {
    connect();
    HostPromise p = call("measureSpO2");
    host.line("wait 4000");
    assertEquals("resolve null", p.toString());
    // Exactly one event arrives, holding the ring's spo2 reading of 98.
    assertEquals(host.events.toString(), 1, host.events.size());
    assertTrue(host.events.get(0).contains("\"spo2\":98,"));
  }

  @Test
  public void stressMeasurementResolvesTheReading() throws Exception {
    connect();
    HostPromise p = call("measureStress");
    host.line("wait 4000");
    // Unlike heart rate and SpO2, stress returns its reading in the promise itself.
    assertEquals("resolve {\"stress\":35}", p.toString());
  }

  @Test
  public void temperatureMeasurementResolvesTheReading() throws Exception {
    connect();
    HostPromise p = call("measureTemperature");
    host.line("wait 4000");
    assertEquals("resolve {\"temperature\":36.5}", p.toString());
  }

  @Test
  public void timingMonitorsAreSetOnTheRingAndTheirStateKept() throws Exception {
    connect();
    // heartRate keeps the interval it was given, while disabling spo2 or temp with interval 0
    // still answers interval 2.
    assertEquals("resolve {\"type\":\"heartRate\",\"enabled\":true,\"interval\":10}", answer("setTimingMonitor \"heartRate\" true 10"));
    assertEquals("resolve {\"type\":\"spo2\",\"enabled\":false,\"interval\":2}", answer("setTimingMonitor \"spo2\" false 0"));
    assertEquals("resolve {\"type\":\"temp\",\"enabled\":false,\"interval\":2}", answer("setTimingMonitor \"temp\" false 0"));
    // An unknown type name rejects INVALID_TYPE and names the type in the message.
    assertEquals("reject INVALID_TYPE Unknown monitor type: pulse", answer("setTimingMonitor \"pulse\" true 5"));
    // hrv and stress were never set in this test yet read true, and spo2 is reported under the key
    // bloodOxygen.
    assertEquals("resolve {\"heartRate\":true,\"bloodOxygen\":false,\"hrv\":true,\"stress\":true,\"temp\":false}",
        answer("getTimingMonitorState"));
    host.line("ring " + MAC + " show");
    // The ring dump shows the disabled spo2 as 0 but the disabled temp as off.
    assertTrue(printed(), printed().contains("timing heartRate=10 spo2=0 hrv=2 stress=2 temp=off"));
  }

  @Test
  public void timingHistoriesComeFromTheRingForTheDayAsked() throws Exception {
    connect();
    JSONObject hr = map(call("fetchTimingHeartRateHistory \"today\""));
    assertEquals("[62,64,70]", hr.getJSONArray("values").toString());
    // The 30 minute interval comes from the interval field of the ring's heart rate history.
    assertEquals(30, hr.getInt("intervalMinutes"));
    assertEquals("[97,96]", map(call("fetchTimingSpO2History \"today\"")).getJSONArray("values").toString());
    assertEquals("[45,50]", map(call("fetchTimingHrvHistory \"today\"")).getJSONArray("values").toString());
    // The day argument is matched regardless of case and echoed back in lowercase.
    JSONObject stress = map(call("fetchTimingStressHistory \"Yesterday\""));
    assertEquals("yesterday", stress.getString("day"));
    assertEquals("[40,41]", stress.getJSONArray("values").toString());
    // Today's start lies one day after yesterday's, within an hour either way, which allows for a
    // daylight saving change.
    assertEquals(86400000L, hr.getLong("startTimeMs") - stress.getLong("startTimeMs"), 3600000L);
    JSONObject temp = map(call("fetchTimingTempHistory \"today\""));
    assertEquals(36.4, temp.getJSONArray("values").getDouble(0), 0.01);
    // Temperature takes its 30 minute interval from the ring's timing setting for temp, since its
    // history entry has no interval.
    assertEquals(30, temp.getInt("intervalMinutes"));
  }

  @Test
  public void goMoreInfoComesFromTheRing() throws Exception {
    connect();
    assertEquals("resolve {\"supported\":true,\"type\":2,\"keySaved\":true,\"euid\":\"0A1B2C3D\"}", answer("getGoMoreInfo"));
  }

  @Test
  public void workoutRecordsComeFromTheRing() throws Exception {
    connect();
    assertEquals("resolve {\"types\":[1,2,5]}", answer("fetchSupportedWorkoutTypes"));
    JSONObject record = map(call("fetchWorkoutHistory")).getJSONArray("records").getJSONObject(0);
    assertEquals(1, record.getInt("type"));
    // The ring places the record 120 minutes before now, and the 10 s tolerance covers the test's
    // own run time.
    assertEquals(System.currentTimeMillis() - 120 * 60000L, record.getLong("startTimeMs"), 10000L);
    // The detail is fetched by index 0, and its 30 minutes show as 1800 valid seconds.
    JSONObject detail = map(call("fetchWorkoutDetail 0"));
    assertEquals(record.getLong("startTimeMs"), detail.getLong("startTimeMs"));
    assertEquals(30 * 60000L, detail.getLong("endTimeMs") - detail.getLong("startTimeMs"));
    assertEquals(1800, detail.getInt("validTimeSec"));
    assertEquals(3000, detail.getInt("steps"));
    assertEquals(2100, detail.getInt("distance"));
    assertEquals(150, detail.getInt("calories"));
    assertEquals("[110,125]", detail.getJSONArray("heartRateSeries").toString());
    // The daily list holds session start times; the detail for index 0 starts at that same time
    // and runs 480 minutes.
    long session = map(call("fetchDailyWorkouts")).getJSONArray("sessions").getLong(0);
    JSONObject day = map(call("fetchDailyWorkoutDetail 0"));
    assertEquals(session, day.getLong("startDateMs"));
    assertEquals(480 * 60000L, day.getLong("endDateMs") - day.getLong("startDateMs"));
    assertEquals(5234, day.getInt("steps"));
    assertEquals(210, day.getInt("calories"));
  }

  @Test
  public void workoutStartsPausesAndEndsOnTheRing() throws Exception {
    connect();
    // The states go IDLE, TRAINING and PAUSE with the workout type, then END, which reports no
    // type.
    assertEquals("resolve {\"state\":\"IDLE\"}", answer("queryWorkoutState"));
    assertEquals("resolve null", answer("startWorkout 5"));
    assertEquals("resolve {\"state\":\"TRAINING\",\"type\":5}", answer("queryWorkoutState"));
    assertEquals("resolve null", answer("setWorkoutState \"pause\""));
    assertEquals("resolve {\"state\":\"PAUSE\",\"type\":5}", answer("queryWorkoutState"));
    assertEquals("resolve null", answer("setWorkoutState \"stop\""));
    assertEquals("resolve {\"state\":\"END\"}", answer("queryWorkoutState"));
  }

  @Test
  public void withoutALinkCallsRejectOrAnswerFromTheCache() throws Exception {
    // Each of these calls needs the ring and rejects NOT_CONNECTED at once, including the state
    // query.
    for (String m : new String[] {"syncTime", "syncSteps", "syncSleep", "refreshBandData", "measureHeartRate",
        "setTimingMonitor \"hrv\" true 5", "fetchTimingHrvHistory \"today\"", "fetchWorkoutHistory",
        "startWorkout 1", "setWorkoutState \"pause\"", "queryWorkoutState"}) {
      assertEquals(m, "reject NOT_CONNECTED Not connected", answer(m));
    }
    // These three answer without a link: battery 0 and an empty, unsupported info record because
    // no ring has been read yet, and setUserInfo resolves even with only a weight.
    assertEquals("resolve {\"battery\":0,\"charging\":false}", answer("queryBattery"));
    assertEquals("resolve {\"supported\":false,\"type\":0,\"keySaved\":false,\"euid\":\"\"}", answer("getGoMoreInfo"));
    assertEquals("resolve null", answer("setUserInfo {\"weight\":80}"));
  }

  @Test
  public void aSecondHistoryFetchIsBusyAndAnUnansweredOneEndsEmpty() throws Exception {
    connect();
    // After the drop the ring answers nothing, so the first fetch stays open.
    host.line("ring " + MAC + " drop");
    HostPromise first = call("fetchTimingHeartRateHistory \"today\"");
    assertEquals("reject BUSY Heart rate history fetch in progress", answer("fetchTimingHeartRateHistory \"today\""));
    assertFalse(first.settled());
    // Within 15 s the unanswered fetch resolves rather than rejects, with an empty series for the
    // day asked.
    host.line("wait 15000");
    JSONObject r = map(first);
    assertEquals("today", r.getString("day"));
    assertEquals(0, r.getJSONArray("values").length());
  }

  @Test
  public void aSecondMeasurementWhileOneRunsIsBusyAndTheFirstKeepsItsResult() throws Exception {
    connect();
    HostPromise first = call("measureStress");
    // The rejected second call does not disturb the first, which still resolves with 35.
    assertEquals("reject BUSY Stress measure in progress", answer("measureStress"));
    host.line("wait 4000");
    assertEquals("resolve {\"stress\":35}", first.toString());
  }

  @Test
  public void unansweredStepsResolveTheCachedCount() throws Exception {
    connect();
    host.line("ring " + MAC + " drop");
    HostPromise p = call("syncSteps");
    // The promise is still open at 19 s and settled by 20 s.
    host.line("wait 19000");
    assertFalse(p.settled());
    host.line("wait 1000");
    // The fallback reports the 5234 steps seen during the handshake's refresh but 0 for distance
    // and calories, although the ring holds 3900 and 180.
    assertEquals("resolve {\"steps\":5234,\"distance\":0,\"calories\":0}", p.toString());
  }
}
