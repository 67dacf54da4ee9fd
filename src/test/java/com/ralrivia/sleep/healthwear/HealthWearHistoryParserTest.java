/*
 * Feeds HealthWearHistoryParser.mergeHistoryResponse hand-built responses, each a map whose "data"
 * list holds one record map per reading. It then reads back what the shared Builder gathered: its
 * latest values, its sync flags and the root that exportRoot builds. One Builder serves a whole
 * test, so records merged earlier stay in it and later merges may replace them. exportRoot's
 * arguments give battery, charging and a step count, and the root keeps that count only when no
 * synced steps replace it.
 */
package com.ralrivia.sleep.healthwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** How the history sync merges each record type the band gives into the root it resolves. */
public class HealthWearHistoryParserTest {
  private final HealthWearHistoryParser.Builder builder = new HealthWearHistoryParser.Builder();

  /**
   * Pairs up alternating keys and values; an odd count would index past the end of kv.
   */
  private static HashMap<String, Object> rec(Object... kv) {
    HashMap<String, Object> m = new HashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  /**
   * Wraps the records in a mutable list under "data", the layout mergeHistoryResponse reads.
   */
  private void merge(int type, int code, HashMap<?, ?>... records) {
    HashMap<String, Object> response = new HashMap<>();
    response.put("data", new ArrayList<>(Arrays.asList(records)));
    HealthWearHistoryParser.mergeHistoryResponse(type, code, response, builder);
  }

  @SuppressWarnings("unchecked")
  private static <T> T at(Map<String, Object> m, String... path) {
    Object v = m;
    for (String k : path) v = ((Map<String, Object>) v).get(k);
    return (T) v;
  }

  @Test
  public void sportStepsAreSummedAndLaterAllMetricsStepsReplaceThem() {
    // 3000 + 1200 = 4200; the non-numeric "x" adds nothing.
    merge(1282, 0, rec("sportStep", 3000), rec("sportStep", 1200), rec("sportStep", "x"));
    assertEquals(4200, builder.latest.get("steps"));
    assertEquals(4200, (int) at(builder.exportRoot(0, false, 0), "types", "1282", "steps"));
    // The later record's stepValue of 5000 replaces the sum and beats the 9999 passed to
    // exportRoot. Temperature joins an integer part and tenths, so 36 and 6 give 36.6.
    merge(1289, 0, rec("startTime", 5L, "stepValue", 5000, "OOValue", 97, "tempIntValue", 36, "tempFloatValue", 6));
    HashMap<String, Object> root = builder.exportRoot(0, false, 9999);
    assertEquals(5000, root.get("steps"));
    assertEquals(97, root.get("spo2"));
    assertEquals(36.6, (Double) root.get("temperature"), 1e-9);
  }

  @Test
  public void sleepKeepsPlausibleNightsAndTheLatestWins() {
    merge(1284, 0,
        rec("startTime", 100L, "endTime", 900L, "deepSleepTotal", 90, "lightSleepTotal", 240, "rapidEyeMovementTotal", 60),
        rec("startTime", 50L, "endTime", 500L, "deepSleepTotal", 5400, "lightSleepTotal", 630, "wakeDuration", 20),
        rec("endTime", 2000L, "deepSleepTotal", 500, "lightSleepTotal", 500));
    // The first night totals 90 + 240 + 60 = 390 minutes. Its end time of 900 beats the other's
    // 500, so it is the night the root reports. Wake time is not counted.
    HashMap<String, Object> root = builder.exportRoot(0, false, 0);
    assertEquals(2, ((List<?>) root.get("sleepHistory")).size());
    assertEquals(390, root.get("totalMinutes"));
    assertEquals(900.0, root.get("endTimeMs"));
    assertEquals(2, (int) at(root, "types", "1284", "nightCount"));
    // 5400 and 630 are seconds (90 and 11 minutes); a night over 720 minutes is dropped.
    assertEquals(101, ((Map<?, ?>) ((List<?>) root.get("sleepHistory")).get(1)).get("totalMinutes"));
  }

  @Test
  public void heartAndBloodGiveTrendsAndTheNewestReading() {
    // The untimed reading of 99 neither becomes the latest nor enters the trend. 74 at time 20 is
    // newer than 70 at time 10, so 74 is the latest.
    merge(1286, 0, rec("heartStartTime", 20L, "heartValue", 74), rec("startTime", 10L, "heartValue", 70),
        rec("heartValue", 99));
    // A reading with systolic 0 is left out, so the diastolic trend holds only 79.
    merge(1288, 0, rec("bloodStartTime", 30L, "bloodSBP", 121, "bloodDBP", 79), rec("bloodSBP", 0, "bloodDBP", 60));
    HashMap<String, Object> root = builder.exportRoot(0, false, 0);
    assertEquals(74, root.get("heartRate"));
    assertEquals(Arrays.asList(20.0, 10.0), at(root, "trends", "heartRate", "timestamps"));
    assertEquals(121, root.get("sbp"));
    assertEquals(Arrays.asList(79.0), at(root, "trends", "bloodPressure", "dbp"));
  }

  @Test
  public void bodyStressKeepsItsDecimalAndHrvIsRoundedInLatest() {
    // Integer part and tenths combine: stress 3 and 5 give 3.5, and hrv 45 and 3 give 45.3. The
    // trend keeps 45.3 while the latest value is rounded to 45.
    merge(1331, 0, rec("time", 40L, "pressureInteger", 3, "pressureFloat", 5, "hrvInteger", 45, "hrvFloat", 3));
    HashMap<String, Object> root = builder.exportRoot(0, false, 0);
    assertEquals(3.5, (Double) root.get("stress"), 1e-9);
    assertEquals(45, root.get("hrv"));
    assertEquals(Arrays.asList(45.3), at(root, "trends", "hrv", "values"));
  }

  @Test
  public void comprehensiveWorkoutAndPhysioRecordsBecomeRows() {
    // The empty record still becomes one of the two comprehensive rows. Blood sugar parts 5 and 6
    // make 5.6, and uric acid comes back as a double.
    merge(1327, 0, rec("time", 25L, "bloodSugarInteger", 5, "bloodSugarFloat", 6, "uricAcid", 320), rec());
    merge(1325, 0, rec("startTime", 300L, "sportMode", 1, "sportSteps", 4200, "sportTime", 2400));
    merge(3445, 0, rec("physiotherapyStartTime", 200L, "physiotherapyDuration", 15, "physiotherapyMode", 2));
    HashMap<String, Object> root = builder.exportRoot(0, false, 0);
    assertEquals(2, ((List<?>) root.get("comprehensiveRecords")).size());
    assertEquals(5.6, (Double) root.get("bloodSugar"), 1e-9);
    assertEquals(320.0, root.get("uricAcid"));
    Map<?, ?> workout = (Map<?, ?>) ((List<?>) root.get("workoutHistory")).get(0);
    assertEquals(4200, workout.get("steps"));
    assertEquals(2400, workout.get("durationSec"));
    // A workout gets no end time, even though its start and duration are both known.
    assertFalse(workout.containsKey("endTimeMs"));
    assertEquals(15, ((Map<?, ?>) ((List<?>) root.get("physiotherapyHistory")).get(0)).get("durationMin"));
  }

  @Test
  public void onlyCodeZeroIsDeletableAndOtherCodesButMinusFourFail() {
    // A null response with code 0 still marks its type deletable. Code -4 is neither deletable nor
    // a failure, and its heart reading is not merged.
    HealthWearHistoryParser.mergeHistoryResponse(1284, 0, null, builder);
    merge(1286, -4, rec("heartValue", 70));
    assertFalse(builder.syncFailed);
    assertEquals(Arrays.asList(1284), builder.deletableSyncTypes);
    // Any other nonzero code, here 3, sets syncFailed.
    merge(1288, 3, rec("bloodSBP", 120));
    assertTrue(builder.syncFailed);
    // With no steps merged, the root takes battery, charging and the 1234 steps straight from the
    // arguments. The -4 type reports zero records.
    HashMap<String, Object> root = builder.exportRoot(80, true, 1234);
    assertFalse(root.containsKey("heartRate"));
    assertEquals(80, root.get("battery"));
    assertEquals(true, root.get("charging"));
    assertEquals(1234, root.get("steps"));
    assertEquals(0, (int) at(root, "types", "1286", "recordCount"));
  }
}
