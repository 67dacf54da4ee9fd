/*
 * Connects a React Native app to a wearable band through YCBTClient. JS calls init, scans,
 * connects, and then runs jobs one at a time: a data refresh, a guided measurement, a sleep sync,
 * a full history sync, or ECG start, stop and list. Results come back as promises and as device
 * events such as onVitalsUpdate, onSleepData and onEcgWaveform. React methods and SDK callbacks
 * post their work to one main-thread Handler, so the fields act as a single state machine without
 * locks. Each job keeps its Promise in a field, and isBleBusy treats any non-null job promise as a
 * lock. A timeout Runnable per job settles the promise if the band never answers.
 */
package com.ralrivia.sleep.healthwear;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.yucheng.ycbtsdk.AITools;
import com.yucheng.ycbtsdk.YCBTClient;
import com.yucheng.ycbtsdk.bean.ScanDeviceBean;
import com.yucheng.ycbtsdk.core.YCBTClientImpl;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.response.BleRealDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HealthWearNativeModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "HealthWearNativeModule";
  private static final String TAG = "HealthWearNative";
  /**
   * Counted from the connectBle call, which runs 350 ms after connect(). When it fires,
   * rejectConnect only settles the promise and does not call disconnectBle.
   */
  private static final long CONNECT_TIMEOUT_MS = 45_000L;
  /**
   * Limit for refreshBandData. When it fires, the promise resolves with whatever battery, version
   * and step values have arrived; it does not reject.
   */
  private static final long DATA_TIMEOUT_MS = 25_000L;

  /**
   * Passed to startScanBle as its device filter list. handleScanResponse then drops some names as
   * well, so both filters apply to every result.
   */
  private static final List<String> HEALTHWEAR_MANUFACTURER_IDS =
      Arrays.asList("1278", "1178", "1078");

  private final ReactApplicationContext reactContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Set once ensureInitialized has registered the SDK callbacks and never cleared. This lets init,
   * scan, connect and the job methods all call ensureInitialized on every entry.
   */
  private boolean initialized = false;
  private boolean scanning = false;
  /**
   * Set only between the delayed connectBle call and the first link-ready, failure or timeout.
   * While it is non-null, a second connect call rejects with BUSY.
   */
  private Promise connectPromise;
  private Runnable connectTimeoutRunnable;
  /**
   * Keeps schedulePostConnectSetup to one run per link, even when state 10 is delivered through
   * both the global and a per-request listener. It is cleared on disconnect states and before each
   * new connect.
   */
  private boolean connectResolved = false;
  /**
   * Upper-case MAC of the band in use. It is added to events and reused by the sleep reconnect,
   * and disconnect() empties it.
   */
  private String connectedMac = "";
  /**
   * The battery, charging and step caches hold the last values the band reported. Events fall back
   * on them when a packet lacks a value, and resetCachedVitalsForNewSession zeroes them for each
   * connect.
   */
  private int cachedBattery = 0;
  private boolean cachedCharging = false;
  private int cachedSteps = 0;
  /**
   * True once appRealSportFromDevice(1) has been sent on this link. Sleep sync, history sync and
   * ECG turn the upload off through disableRealSportUpload, and it is armed again when they end.
   */
  private boolean realSportArmed = false;
  /**
   * seenScanMacs limits onScanResult to one event per MAC per scan. scannedDeviceByMac keeps the
   * newest ScanDeviceBean so connect can pass the advertised name.
   */
  private final Set<String> seenScanMacs = new HashSet<>();
  private final Map<String, ScanDeviceBean> scannedDeviceByMac = new HashMap<>();
  private Promise refreshPromise;
  private Runnable refreshTimeoutRunnable;
  private Promise sleepPromise;
  private Runnable sleepTimeoutRunnable;
  private static final long SLEEP_TIMEOUT_MS = 45_000L;
  /**
   * Number of extra sleep reads allowed after an empty code-0 reply, once the reconnect attempt
   * has been used up.
   */
  private static final int SLEEP_EMPTY_MAX_RETRIES = 1;
  private int sleepEmptyRetryCount = 0;
  /**
   * Each busy or not-ready wait lasts 500 ms, so syncSleep waits about 6 s (12 × 500 ms) before it
   * rejects.
   */
  private static final int SLEEP_BUSY_MAX_RETRIES = 12;
  private int sleepBusyRetryCount = 0;
  private int sleepAuthRetryCount = 0;
  private int sleepReconnectRetryCount = 0;
  private Promise measurePromise;
  /**
   * Passed as the second argument of appStartMeasurement. They are also compared with byte 0 of a
   * DATATYPE_DEVICE_MEASUREMENT_RESULT packet to tell which step finished.
   */
  private static final int MEASURE_TYPE_HR = 0;
  private static final int MEASURE_TYPE_BP = 1;
  private static final int MEASURE_TYPE_SPO2 = 2;
  private static final int MEASURE_TYPE_TEMP = 4;
  private static final int MEASURE_TYPE_BLOOD_SUGAR = 5;
  private static final int MEASURE_TYPE_URIC_ACID = 6;
  private static final int MEASURE_TYPE_BLOOD_FAT = 9;
  private static final int MEASURE_TYPE_HRV = 10;
  private static final int MEASURE_TYPE_PRESSURE = 12;
  private static final int DATATYPE_DEVICE_MEASUREMENT_RESULT = 1038;
  /**
   * dataType values delivered to the real-data callback. ensureInitialized sends the ECG ones to
   * handleEcgRealData and the others to the vitals and measurement-scratch path.
   */
  private static final int REALDATA_HEART = 1537;
  private static final int REALDATA_SPO2 = 1538;
  private static final int REALDATA_BLOOD = 1539;
  private static final int REALDATA_BODY = 1552;
  private static final int REALDATA_SPORT = 1536;
  private static final int REALDATA_EXERCISE = 1549;
  private static final int REALDATA_ECG = 1541;
  /**
   * Same value as REALDATA_BLOOD (1539). The real-data callback hands this type to
   * handleEcgRealData only while an ECG session runs; otherwise it is a blood packet.
   */
  private static final int REALDATA_ECG_HR = 1539;
  /**
   * REALDATA_ECG_RR and REALDATA_ECG_HR_AI are routed to handleEcgRealData, which logs them but
   * emits nothing for them.
   */
  private static final int REALDATA_ECG_RR = 1777;
  private static final int REALDATA_ECG_HRV = 1776;
  private static final int REALDATA_ECG_HR_AI = 1778;
  private static final int REALDATA_ECG_STATUS = 0x0314;
  /**
   * Holds the steps of the current runMeasurement call. measureQueueIndex points at the running
   * step, and currentMeasureType holds its code, or -1 when no step is running.
   */
  private int[] measureQueue = new int[0];
  private int measureQueueIndex = 0;
  private int currentMeasureType = -1;
  private Runnable measureStepTimeoutRunnable;
  /**
   * Limit per step, armed again for each queued type. The default two-step queue can therefore
   * take up to 150 s before it fails.
   */
  private static final long MEASURE_STEP_TIMEOUT_MS = 75_000L;
  private Runnable stepPollRunnable;
  private Runnable backgroundRealDataRunnable;
  /**
   * Delay between step polls. A poll that finds the BLE busy waits one more interval instead of
   * queueing a read.
   */
  private static final long STEP_POLL_INTERVAL_MS = 15_000L;
  /**
   * Also used as the delay before the first background real-data read and before the
   * post-measurement history reads.
   */
  private static final long POST_CONNECT_SETUP_DELAY_MS = 800L;
  /**
   * True from startEcg until the band confirms the stop, or until a timeout or disconnect clears
   * it. While it is true, REALDATA_BLOOD packets are routed as ECG heart packets and isBleBusy
   * reports busy.
   */
  private boolean ecgSessionActive = false;
  private Promise ecgStartPromise;
  private Promise ecgStopPromise;
  /**
   * Always 0 or 1, set by setEcgHandWear. It is sent with settingHandWear before each ECG start.
   */
  private int ecgHandWearSide = 0;
  /**
   * historySyncPendingCount is the number of requests sent and historySyncCompletedTypes holds the
   * data types answered. historySyncSessionId tags each run so callbacks from an earlier run are
   * ignored.
   */
  private int historySyncPendingCount = 0;
  private int historySyncSessionId = 0;
  private final Set<Integer> historySyncCompletedTypes = new HashSet<>();
  /**
   * Set while finishHistorySync runs, so a second completion path such as the timeout does not
   * settle the same promise again.
   */
  private boolean historySyncFinishing = false;
  private Runnable historySyncTimeoutRunnable;
  /**
   * Values taken from real-data packets during a measurement, keyed by result field name. It is
   * emptied at start, on failure, and after it is merged into the result.
   */
  private final HashMap<String, Object> measureScratch = new HashMap<>();
  /**
   * Copy of the queue of the last runMeasurement call. fetchPostMeasureHistory reads it to decide
   * whether BP or stress history must be fetched.
   */
  private int[] lastCompletedMeasureQueue = new int[0];
  private Promise historySyncPromise;
  private static final long HISTORY_SYNC_TIMEOUT_MS = 120_000L;
  /**
   * A night whose deep + light + REM total is above 720 minutes (12 h) is dropped by
   * parseNightSleep.
   */
  private static final int MAX_PLAUSIBLE_SLEEP_MINUTES = 12 * 60;
  private Promise ecgListPromise;
  private Runnable ecgStartTimeoutRunnable;
  private Runnable ecgStopTimeoutRunnable;
  private Runnable ecgListTimeoutRunnable;
  /**
   * Start waits up to 90 s for appEcgTestStart, stop 10 s for appEcgTestEnd, and list 20 s for
   * collectEcgList. Each timeout settles only its own promise.
   */
  private static final long ECG_TIMEOUT_MS = 90_000L;
  private static final long ECG_STOP_TIMEOUT_MS = 10_000L;
  private static final long ECG_LIST_TIMEOUT_MS = 20_000L;
  /**
   * Raw samples counted from non-duplicate wave packets since startEcg. ecgLastHr and ecgLastHrv
   * keep the latest positive heart and HRV values, and all three feed the stop result.
   */
  private int ecgAccumulatedSamples = 0;
  private int ecgLastHr = 0;
  private int ecgLastHrv = 0;
  private final HealthWearEcgWaveUtil.PersonState ecgDisplayState = new HealthWearEcgWaveUtil.PersonState();
  /**
   * Hash of the last wave packet's samples and its elapsedRealtime. A packet with the same hash
   * within 100 ms of it is dropped as a repeat.
   */
  private int lastEcgWaveSignature = 0;
  private long lastEcgWaveReceivedAt = 0L;
  private static final long ECG_DUPLICATE_PACKET_WINDOW_MS = 100L;

  /**
   * Registered once in ensureInitialized. Like the per-request listeners, it only posts the state,
   * so handleConnectState always runs on the main thread.
   */
  private final BleConnectResponse globalConnectListener = new BleConnectResponse() {
    @Override
    public void onConnectResponse(final int state) {
      mainHandler.post(() -> handleConnectState(state));
    }
  };

  public HealthWearNativeModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Drops the event when no React instance is active, so events fired during a reload or teardown
   * are lost rather than sent to getJSModule.
   */
  private void emitEvent(String name, WritableMap params) {
    if (!reactContext.hasActiveReactInstance()) {
      return;
    }
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(name, params);
  }

  /**
   * Builds a fresh map with only the seven sleep fields. This lets the same values go into
   * sleepHistory, an event and a promise without sharing one map. A null source gives an empty
   * map.
   */
  private WritableMap copySleepResult(WritableMap source) {
    WritableMap copy = Arguments.createMap();
    if (source == null) {
      return copy;
    }
    if (source.hasKey("totalMinutes")) {
      copy.putInt("totalMinutes", source.getInt("totalMinutes"));
    }
    if (source.hasKey("deepMinutes")) {
      copy.putInt("deepMinutes", source.getInt("deepMinutes"));
    }
    if (source.hasKey("lightMinutes")) {
      copy.putInt("lightMinutes", source.getInt("lightMinutes"));
    }
    if (source.hasKey("remMinutes")) {
      copy.putInt("remMinutes", source.getInt("remMinutes"));
    }
    if (source.hasKey("awakeMinutes")) {
      copy.putInt("awakeMinutes", source.getInt("awakeMinutes"));
    }
    if (source.hasKey("startTimeMs")) {
      copy.putDouble("startTimeMs", source.getDouble("startTimeMs"));
    }
    if (source.hasKey("endTimeMs")) {
      copy.putDouble("endTimeMs", source.getDouble("endTimeMs"));
    }
    return copy;
  }

  private void emitConnectionState(boolean connected, @Nullable String mac, @Nullable String error) {
    WritableMap params = Arguments.createMap();
    params.putBoolean("connected", connected);
    if (mac != null) {
      params.putString("mac", mac);
    }
    if (error != null) {
      params.putString("error", error);
    }
    emitEvent("onConnectionStateChange", params);
  }

  /**
   * Leaves out battery, heart rate, SpO2 and steps when they are not positive, so JS keeps its
   * previous value instead of seeing 0. charging is always sent, and mac only while connectedMac
   * is set.
   */
  private void emitVitalsUpdate(
      int battery,
      boolean charging,
      @Nullable Integer heartRate,
      @Nullable Integer spo2,
      @Nullable Integer steps) {
    WritableMap params = Arguments.createMap();
    if (battery > 0) {
      params.putInt("battery", battery);
    }
    params.putBoolean("charging", charging);
    if (heartRate != null && heartRate > 0) {
      params.putInt("heartRate", heartRate);
    }
    if (spo2 != null && spo2 > 0) {
      params.putInt("spo2", spo2);
    }
    if (steps != null && steps > 0) {
      params.putInt("steps", steps);
    }
    if (!TextUtils.isEmpty(connectedMac)) {
      params.putString("mac", connectedMac);
    }
    emitEvent("onVitalsUpdate", params);
  }

  /**
   * Accepts any Number, truncated by intValue, or an integer string. Anything else gives 0, for
   * example null, "12.5" or "abc", and callers treat 0 as absent.
   */
  private static int safeInt(@Nullable Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    if (value instanceof String) {
      try {
        return Integer.parseInt((String) value);
      } catch (NumberFormatException ignored) {
        return 0;
      }
    }
    return 0;
  }

  @Nullable
  private static Integer positiveOrNull(int value) {
    return value > 0 ? Integer.valueOf(value) : null;
  }

  /**
   * Tries getInt first and falls back to rounding getDouble. A missing key, a null value or a
   * non-positive number such as 0 or -3 all give null.
   */
  @Nullable
  private static Integer mapIntOrNull(@Nullable ReadableMap map, String key) {
    if (map == null || !map.hasKey(key) || map.isNull(key)) {
      return null;
    }
    try {
      return positiveOrNull(map.getInt(key));
    } catch (Exception ignored) {
      try {
        return positiveOrNull((int) Math.round(map.getDouble(key)));
      } catch (Exception ignored2) {
        return null;
      }
    }
  }

  /**
   * Reads only values that are already Numbers; strings and non-positive numbers give null.
   * refreshBandData uses this overload on its plain vitals map.
   */
  @Nullable
  private static Integer mapIntOrNull(@Nullable Map<String, Object> map, String key) {
    if (map == null || !map.containsKey(key)) {
      return null;
    }
    Object value = map.get(key);
    if (value instanceof Number) {
      return positiveOrNull(((Number) value).intValue());
    }
    return null;
  }

  /**
   * Returns the "data" map when there is one; otherwise the response itself is treated as the
   * data. This lets nested and flat SDK payloads be read the same way.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  private static Map<?, ?> dataMapFromResponse(@Nullable HashMap response) {
    if (response == null) {
      return null;
    }
    Object data = response.get("data");
    if (data instanceof Map) {
      return (Map<?, ?>) data;
    }
    return response;
  }

  /**
   * Takes the first positive value of nowStep, realSteps, sportStep and sportsRealSteps. For
   * example, nowStep 0 and sportStep 4200 give 4200.
   */
  private static int extractSteps(@Nullable Map<?, ?> data) {
    if (data == null) {
      return 0;
    }
    int steps = safeInt(data.get("nowStep"));
    if (steps <= 0) {
      steps = safeInt(data.get("realSteps"));
    }
    if (steps <= 0) {
      steps = safeInt(data.get("sportStep"));
    }
    if (steps <= 0) {
      steps = safeInt(data.get("sportsRealSteps"));
    }
    return steps;
  }

  /**
   * Copies positive vitals from a getAllRealDataFromDevice reply into out, overwriting keys
   * already there. A positive step count also updates cachedSteps.
   */
  private void mergeRealDataInto(@Nullable HashMap response, WritableMap out) {
    Map<?, ?> data = dataMapFromResponse(response);
    if (data == null) {
      return;
    }
    int heart = safeInt(data.get("heartRate"));
    int spo2 = safeInt(data.get("bloodOxygen"));
    int steps = extractSteps(data);
    int tempInt = safeInt(data.get("tempIntValue"));
    int tempFloat = safeInt(data.get("tempFloatValue"));

    if (heart > 0) {
      out.putInt("heartRate", heart);
    }
    if (spo2 > 0) {
      out.putInt("spo2", spo2);
    }
    if (steps > 0) {
      cachedSteps = steps;
      out.putInt("steps", steps);
    }
    // Temperature joins the whole and tenth parts, so 36 and 5 give 36.5. It is written when
    // either part is positive.
    if (tempInt > 0 || tempFloat > 0) {
      out.putDouble("temperature", tempInt + tempFloat / 10.0);
    }

    int sbp = safeInt(data.get("bloodSBP"));
    int dbp = safeInt(data.get("bloodDBP"));
    // Systolic and diastolic each fall back on their own from bloodSBP/bloodDBP to
    // SBPValue/DBPValue.
    if (sbp <= 0) {
      sbp = safeInt(data.get("SBPValue"));
    }
    if (dbp <= 0) {
      dbp = safeInt(data.get("DBPValue"));
    }
    if (sbp > 0) {
      out.putInt("sbp", sbp);
    }
    if (dbp > 0) {
      out.putInt("dbp", dbp);
    }

    int hrv = safeInt(data.get("hrv"));
    if (hrv <= 0) {
      hrv = safeInt(data.get("hrvValue"));
    }
    if (hrv > 0) {
      out.putInt("hrv", hrv);
    }

    int rr = safeInt(data.get("respiratoryRateValue"));
    if (rr > 0) {
      out.putInt("respiratoryRate", rr);
    }

    double stress = parseBodyStress(data);
    if (stress > 0) {
      out.putDouble("stress", stress);
    }
  }

  private void clearMeasureScratch() {
    measureScratch.clear();
  }

  /**
   * Joins the two parts as decimal text, scales by 10 and truncates. 5 and 3 give "5.3", which
   * becomes 53. 5 and 25 give "5.25", which becomes 52. 12 and 0 give 120, which is outside 1–100,
   * so the result is 0.0. A result of 0.0 means missing, unparsable or out of range.
   */
  private static double parseBodyStress(@Nullable Map map) {
    if (map == null) {
      return 0.0;
    }
    try {
      int integer = safeInt(map.get("pressureInteger"));
      int fraction = safeInt(map.get("pressureFloat"));
      if (integer <= 0 && fraction <= 0) {
        return 0.0;
      }
      int value = (int) (Float.parseFloat(integer + "." + fraction) * 10f);
      return value >= 1 && value <= 100 ? value : 0.0;
    } catch (Exception ignored) {
      return 0.0;
    }
  }

  /**
   * Only pairs with SBP 60–250 and DBP 30–160 pass. 120/80 passes, while 300/80 and 120/20 fail.
   */
  private static boolean isPlausibleBloodPressure(int sbp, int dbp) {
    if (sbp <= 0 || dbp <= 0) {
      return false;
    }
    String sbpText = String.valueOf(sbp);
    String dbpText = String.valueOf(dbp);
    if ("00".equals(sbpText) || "00".equals(dbpText)
        || "0".equals(sbpText) || "0".equals(dbpText)) {
      return false;
    }
    return sbp >= 60 && sbp <= 250 && dbp >= 30 && dbp <= 160;
  }

  /**
   * Called for every non-ECG real-data packet, but stores values only while a measurement promise
   * is pending. A later packet overwrites the earlier value for the same key.
   */
  private void captureMeasureRealData(int dataType, @Nullable HashMap response) {
    if (measurePromise == null || response == null) {
      return;
    }
    if (dataType == REALDATA_HEART) {
      int heart = safeInt(response.get("heartValue"));
      if (heart > 0) {
        measureScratch.put("heartRate", heart);
      }
    } else if (dataType == REALDATA_SPO2) {
      int spo2 = safeInt(response.get("bloodOxygenValue"));
      if (spo2 > 0) {
        measureScratch.put("spo2", spo2);
      }
    } else if (dataType == REALDATA_BLOOD) {
      int sbp = safeInt(response.get("bloodSBP"));
      int dbp = safeInt(response.get("bloodDBP"));
      // Blood values are kept only as a plausible pair, so one bad side discards both values from
      // that packet.
      if (isPlausibleBloodPressure(sbp, dbp)) {
        measureScratch.put("sbp", sbp);
        measureScratch.put("dbp", dbp);
      }
    } else if (dataType == REALDATA_BODY) {
      double stress = parseBodyStress(response);
      if (stress > 0) {
        measureScratch.put("stress", stress);
      }
      int hrv = safeInt(response.get("hrv"));
      if (hrv <= 0) {
        hrv = safeInt(response.get("hrvValue"));
      }
      if (hrv > 0) {
        measureScratch.put("hrv", hrv);
      }
      int tempInt = safeInt(response.get("tempIntValue"));
      int tempFloat = safeInt(response.get("tempFloatValue"));
      if (tempInt > 0 || tempFloat > 0) {
        measureScratch.put("temperature", tempInt + tempFloat / 10.0);
      }
    }
    if (!measureScratch.isEmpty()) {
      Log.d(TAG, "measureScratch type=" + dataType + " keys=" + measureScratch.keySet());
    }
  }

  /**
   * Moves positive scratch values into out and then clears the scratch, so it yields values only
   * once per measurement.
   */
  private void mergeScratchInto(WritableMap out) {
    putScratchInt(out, "heartRate");
    putScratchInt(out, "spo2");
    putScratchInt(out, "sbp");
    putScratchInt(out, "dbp");
    putScratchInt(out, "hrv");
    Object stress = measureScratch.get("stress");
    if (stress instanceof Number && ((Number) stress).doubleValue() > 0) {
      out.putDouble("stress", ((Number) stress).doubleValue());
    }
    Object temp = measureScratch.get("temperature");
    if (temp instanceof Number && ((Number) temp).doubleValue() > 0) {
      out.putDouble("temperature", ((Number) temp).doubleValue());
    }
    measureScratch.clear();
  }

  private void putScratchInt(WritableMap out, String key) {
    Object value = measureScratch.get(key);
    if (value instanceof Number && ((Number) value).intValue() > 0) {
      out.putInt(key, ((Number) value).intValue());
    }
  }

  /**
   * Treats the value as epoch milliseconds and compares calendar year and day-of-year in the
   * default time zone. Zero or a negative value is never today.
   */
  private static boolean isTodayLocal(long timeMs) {
    if (timeMs <= 0) {
      return false;
    }
    Calendar target = Calendar.getInstance();
    target.setTimeInMillis(timeMs);
    Calendar now = Calendar.getInstance();
    return target.get(Calendar.YEAR) == now.get(Calendar.YEAR)
        && target.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
  }

  @SuppressWarnings("unchecked")
  private int sumTodaySportSteps(@Nullable HashMap response) {
    if (response == null) {
      return 0;
    }
    Object data = response.get("data");
    if (!(data instanceof List)) {
      return 0;
    }
    int todayTotal = 0;
    for (Object item : (List<?>) data) {
      if (!(item instanceof Map)) {
        continue;
      }
      Map<?, ?> record = (Map<?, ?>) item;
      int steps = safeInt(record.get("sportStep"));
      if (steps <= 0) {
        continue;
      }
      long start = record.get("sportStartTime") instanceof Number
          ? ((Number) record.get("sportStartTime")).longValue()
          : 0L;
      long end = record.get("sportEndTime") instanceof Number
          ? ((Number) record.get("sportEndTime")).longValue()
          : 0L;
      if (isTodayLocal(start) || isTodayLocal(end)) {
        todayTotal += steps;
      }
    }
    return todayTotal;
  }

  /**
   * Writes the sum only when it is positive, so a history with no steps today leaves cachedSteps
   * and out as they were.
   */
  private void applySportHistorySteps(
      @Nullable HashMap response, WritableMap out, int code) {
    int steps = sumTodaySportSteps(response);
    int recordCount = response != null && response.get("data") instanceof List
        ? ((List<?>) response.get("data")).size()
        : 0;
    Log.i(TAG, "sport history code=" + code + " records=" + recordCount + " steps=" + steps);
    if (steps > 0) {
      cachedSteps = steps;
      out.putInt("steps", steps);
    }
  }

  /**
   * Same logic as the WritableMap overload, but it writes into a plain Map such as
   * refreshBandData's vitals.
   */
  private void applySportHistorySteps(
      @Nullable HashMap response, Map<String, Object> out, int code) {
    int steps = sumTodaySportSteps(response);
    int recordCount = response != null && response.get("data") instanceof List
        ? ((List<?>) response.get("data")).size()
        : 0;
    Log.i(TAG, "sport history code=" + code + " records=" + recordCount + " steps=" + steps);
    if (steps > 0) {
      cachedSteps = steps;
      out.put("steps", steps);
    }
  }

  /**
   * Reads only nowStep, unlike extractSteps. A 0 sends fetchTodaySteps to its history fallback.
   */
  private int extractNowStep(@Nullable HashMap response) {
    Map<?, ?> data = dataMapFromResponse(response);
    if (data == null) {
      return 0;
    }
    return safeInt(data.get("nowStep"));
  }

  /**
   * Reads nowStep first. When that is 0, it sums today's records from history type 1282. Each path
   * that runs, including the exception paths, ends with one onDone call, so callers can treat
   * onDone as completion.
   */
  private void fetchTodaySteps(WritableMap target, Runnable onDone) {
    try {
      YCBTClient.getNowStep(new BleDataResponse() {
        @Override
        public void onDataResponse(int code, float ratio, HashMap response) {
          mainHandler.post(() -> {
            try {
              int steps = extractNowStep(response);
              Log.i(TAG, "getNowStep code=" + code + " steps=" + steps);
              if (steps > 0) {
                cachedSteps = steps;
                target.putInt("steps", steps);
                onDone.run();
                return;
              }
              // Fall back to the sport history records.
              YCBTClient.healthHistoryData(
                  1282,
                  new BleDataResponse() {
                    @Override
                    public void onDataResponse(int historyCode, float historyRatio, HashMap historyResponse) {
                      mainHandler.post(() -> {
                        try {
                          applySportHistorySteps(historyResponse, target, historyCode);
                        } catch (Exception e) {
                          Log.e(TAG, "sport history fallback", e);
                        } finally {
                          onDone.run();
                        }
                      });
                    }
                  });
            } catch (Exception e) {
              Log.e(TAG, "getNowStep callback", e);
              onDone.run();
            }
          });
        }
      });
    } catch (Exception e) {
      Log.w(TAG, "fetchTodaySteps", e);
      onDone.run();
    }
  }

  /**
   * Twin of the WritableMap version that writes steps into a plain Map. refreshBandData uses it so
   * its timeout can resolve a copy of that map.
   */
  private void fetchTodaySteps(Map<String, Object> target, Runnable onDone) {
    try {
      YCBTClient.getNowStep(new BleDataResponse() {
        @Override
        public void onDataResponse(int code, float ratio, HashMap response) {
          mainHandler.post(() -> {
            try {
              int steps = extractNowStep(response);
              Log.i(TAG, "getNowStep code=" + code + " steps=" + steps);
              if (steps > 0) {
                cachedSteps = steps;
                target.put("steps", steps);
                onDone.run();
                return;
              }
              // Fall back to the sport history records.
              YCBTClient.healthHistoryData(
                  1282,
                  new BleDataResponse() {
                    @Override
                    public void onDataResponse(int historyCode, float historyRatio, HashMap historyResponse) {
                      mainHandler.post(() -> {
                        try {
                          applySportHistorySteps(historyResponse, target, historyCode);
                        } catch (Exception e) {
                          Log.e(TAG, "sport history fallback", e);
                        } finally {
                          onDone.run();
                        }
                      });
                    }
                  });
            } catch (Exception e) {
              Log.e(TAG, "getNowStep callback", e);
              onDone.run();
            }
          });
        }
      });
    } catch (Exception e) {
      Log.w(TAG, "fetchTodaySteps", e);
      onDone.run();
    }
  }

  /**
   * Skipped when the link is not ready or a job holds the BLE. It emits onVitalsUpdate only when a
   * positive step count came back.
   */
  private void prefetchTodaySteps() {
    if (!isLinkReady() || isBleBusy()) {
      return;
    }
    WritableMap target = Arguments.createMap();
    fetchTodaySteps(target, () -> {
      Integer steps = mapIntOrNull(target, "steps");
      if (steps != null) {
        emitVitalsUpdate(cachedBattery, cachedCharging, null, null, steps);
      }
    });
  }

  /**
   * A non-null job promise or an active ECG session counts as busy. Job entry points check this,
   * or isEcgSessionBlocked, before they store their own promise, which keeps jobs from overlapping
   * on the band.
   */
  private boolean isBleBusy() {
    return ecgSessionActive
        || refreshPromise != null
        || sleepPromise != null
        || measurePromise != null
        || historySyncPromise != null
        || ecgStartPromise != null
        || ecgStopPromise != null
        || ecgListPromise != null;
  }

  /** True while an ECG session or any other BLE operation is in progress. */
  private boolean isEcgSessionBlocked() {
    return ecgSessionActive
        || ecgStartPromise != null
        || ecgStopPromise != null
        || refreshPromise != null
        || sleepPromise != null
        || measurePromise != null
        || historySyncPromise != null
        || ecgListPromise != null;
  }

  private static void appendWaveList(WritableArray out, @Nullable Object data) {
    if (!(data instanceof List)) {
      return;
    }
    for (Object item : (List<?>) data) {
      if (item instanceof Number) {
        out.pushInt(((Number) item).intValue());
      }
    }
  }

  /**
   * Prefers the "data" list and reads "originalData" only when "data" gave no numbers. Non-numeric
   * entries are skipped.
   */
  @SuppressWarnings("unchecked")
  private static List<Integer> extractEcgRawWaveList(@Nullable HashMap response) {
    List<Integer> out = new ArrayList<>();
    if (response == null) {
      return out;
    }
    appendIntList(out, response.get("data"));
    if (out.isEmpty()) {
      appendIntList(out, response.get("originalData"));
    }
    return out;
  }

  private static void appendIntList(List<Integer> out, @Nullable Object data) {
    if (!(data instanceof List)) {
      return;
    }
    for (Object item : (List<?>) data) {
      if (item instanceof Number) {
        out.add(((Number) item).intValue());
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void emitEcgWaveIfPresent(@Nullable HashMap response) {
    if (!ecgSessionActive || response == null) {
      return;
    }
    List<Integer> raw = extractEcgRawWaveList(response);
    if (raw.isEmpty()) {
      Log.d(TAG, "ECG wave packet empty keys=" + response.keySet());
      return;
    }
    // The repeat check uses the list hash. Two identical packets 50 ms apart give one event, while
    // the same samples 200 ms apart are both used.
    int signature = raw.hashCode();
    long now = SystemClock.elapsedRealtime();
    if (signature == lastEcgWaveSignature
        && (now - lastEcgWaveReceivedAt) <= ECG_DUPLICATE_PACKET_WINDOW_MS) {
      Log.d(TAG, "duplicate ECG wave packet ignored samples=" + raw.size());
      return;
    }
    lastEcgWaveSignature = signature;
    lastEcgWaveReceivedAt = now;
    // Counted before display conversion, so ecgAccumulatedSamples is the raw count passed to the
    // stop result.
    ecgAccumulatedSamples += raw.size();
    // ecgDisplayState carries state across packets and is reset at start, stop and disconnect.
    // When it returns no samples, nothing is emitted.
    List<Integer> display = ecgDisplayState.append(raw);
    if (display.isEmpty()) {
      return;
    }
    WritableArray samples = Arguments.createArray();
    for (Integer v : display) {
      samples.pushInt(v);
    }
    WritableMap params = Arguments.createMap();
    params.putArray("samples", samples);
    emitEvent("onEcgWaveform", params);
    Log.d(
        TAG,
        "onEcgWaveform display=" + display.size()
            + " raw+" + raw.size()
            + " totalRaw=" + ecgAccumulatedSamples);
  }

  /**
   * Contact is reported bad when either status is 1. Any other value counts as good, including the
   * 0 that safeInt gives for a missing key.
   */
  @SuppressWarnings("unchecked")
  private void emitEcgContactStatus(@Nullable HashMap response) {
    if (response == null) {
      return;
    }
    int ecgSt = safeInt(response.get("EcgStatus"));
    int ppgSt = safeInt(response.get("PPGStatus"));
    boolean contactOk = ecgSt != 1 && ppgSt != 1;
    WritableMap params = Arguments.createMap();
    params.putBoolean("contactOk", contactOk);
    params.putInt("ecgStatus", ecgSt);
    params.putInt("ppgStatus", ppgSt);
    emitEvent("onEcgContactStatus", params);
    Log.i(TAG, "ECG electrode ecgSt=" + ecgSt + " ppgSt=" + ppgSt + " ok=" + contactOk);
  }

  /**
   * Sends only positive fields, so a packet with none of them still emits an empty
   * onEcgLiveMetrics map.
   */
  private void emitEcgLiveMetrics(@Nullable HashMap response) {
    if (response == null) {
      return;
    }
    WritableMap params = Arguments.createMap();
    int hr = safeInt(response.get("heartValue"));
    int sbp = safeInt(response.get("bloodSBP"));
    int dbp = safeInt(response.get("bloodDBP"));
    int hrv = safeInt(response.get("hrv"));
    if (hr > 0) {
      params.putInt("heartRate", hr);
    }
    if (sbp > 0) {
      params.putInt("sbp", sbp);
    }
    if (dbp > 0) {
      params.putInt("dbp", dbp);
    }
    if (hrv > 0) {
      params.putInt("hrv", hrv);
    }
    emitEvent("onEcgLiveMetrics", params);
  }

  /**
   * Passing null clears any ECG-specific callback on the SDK instance. Errors are logged and
   * swallowed so the cleanup paths that call this keep going.
   */
  private void clearEcgDedicatedRealDataCallback() {
    try {
      YCBTClientImpl.getInstance().registerEcgRealDataCallBack(null);
    } catch (Exception e) {
      Log.w(TAG, "clearEcgDedicatedRealDataCallback", e);
    }
  }

  private void resetEcgWaveDedupe() {
    lastEcgWaveSignature = 0;
    lastEcgWaveReceivedAt = 0L;
  }

  /**
   * Runs on link-drop states. Unlike cancelAllPendingOps, it settles only the three ECG promises
   * and leaves refresh, sleep, measure and history jobs to their own timeouts.
   */
  private void cancelEcgSessionOnDisconnect() {
    clearEcgStartTimeout();
    clearEcgStopTimeout();
    clearEcgListTimeout();
    if (ecgStartPromise != null) {
      Promise p = ecgStartPromise;
      ecgStartPromise = null;
      p.reject("DISCONNECTED", "心电图启动过程中连接已断开");
    }
    if (ecgStopPromise != null) {
      Promise p = ecgStopPromise;
      ecgStopPromise = null;
      p.reject("DISCONNECTED", "心电图停止过程中连接已断开");
    }
    if (ecgListPromise != null) {
      Promise p = ecgListPromise;
      ecgListPromise = null;
      p.reject("DISCONNECTED", "读取心电图历史时连接已断开");
    }
    ecgSessionActive = false;
    ecgDisplayState.reset();
    resetEcgWaveDedupe();
    clearEcgDedicatedRealDataCallback();
  }

  /**
   * Handles packets only while a session is active. Heart packets refresh ecgLastHr and ecgLastHrv
   * and also emit onVitalsUpdate. HRV packets carry the value in "data", and status packets report
   * electrode contact.
   */
  @SuppressWarnings("unchecked")
  private void handleEcgRealData(int dataType, @Nullable HashMap response) {
    if (response == null || !ecgSessionActive) {
      return;
    }
    if (dataType != REALDATA_ECG) {
      Log.d(TAG, "handleEcgRealData type=" + dataType + " keys=" + response.keySet());
    }
    if (dataType == REALDATA_ECG) {
      emitEcgWaveIfPresent(response);
      return;
    }
    if (dataType == REALDATA_ECG_HR) {
      emitEcgLiveMetrics(response);
      int hr = safeInt(response.get("heartValue"));
      int hrv = safeInt(response.get("hrv"));
      if (hr > 0) {
        ecgLastHr = hr;
      }
      if (hrv > 0) {
        ecgLastHrv = hrv;
      }
      Integer heart = positiveOrNull(hr);
      if (heart != null) {
        emitExtendedVitalsFromScalars(heart, null, null);
      }
      return;
    }
    if (dataType == REALDATA_ECG_HRV) {
      Object data = response.get("data");
      if (data instanceof Number && ((Number) data).floatValue() > 0) {
        emitExtendedVitalsFromScalars(null, ((Number) data).intValue(), null);
      }
      return;
    }
    if (dataType == REALDATA_ECG_STATUS) {
      emitEcgContactStatus(response);
    }
  }

  /**
   * Emits the same event as emitVitalsUpdate, but can carry HRV and respiratory rate and always
   * uses the cached battery and charging values.
   */
  private void emitExtendedVitalsFromScalars(
      @Nullable Integer heartRate, @Nullable Integer hrv, @Nullable Integer respiratoryRate) {
    WritableMap params = Arguments.createMap();
    if (cachedBattery > 0) {
      params.putInt("battery", cachedBattery);
    }
    params.putBoolean("charging", cachedCharging);
    if (heartRate != null && heartRate > 0) {
      params.putInt("heartRate", heartRate);
    }
    if (hrv != null && hrv > 0) {
      params.putInt("hrv", hrv);
    }
    if (respiratoryRate != null && respiratoryRate > 0) {
      params.putInt("respiratoryRate", respiratoryRate);
    }
    if (!TextUtils.isEmpty(connectedMac)) {
      params.putString("mac", connectedMac);
    }
    emitEvent("onVitalsUpdate", params);
  }

  /**
   * Sets realSportArmed before sending, so repeated calls send once per link. The flag is rolled
   * back only if the send throws, not when the reply code is non-zero.
   */
  private void armRealStepMonitoring() {
    if (realSportArmed || !isLinkReady()) {
      return;
    }
    realSportArmed = true;
    try {
      YCBTClient.appRealSportFromDevice(
          1,
          new BleDataResponse() {
            @Override
            public void onDataResponse(int code, float ratio, HashMap response) {
              Log.d(TAG, "appRealSportFromDevice armed code=" + code);
            }
          });
      Log.i(TAG, "real step upload enabled");
    } catch (Exception e) {
      realSportArmed = false;
      Log.w(TAG, "appRealSportFromDevice failed", e);
    }
  }

  /**
   * Runs 800 ms after link-up and chains: support query, capability event, time setting, step
   * upload, and then, 2 s later, a step read, polling and a real-data read. Each stage checks the
   * link again because the band can drop in between.
   */
  private void schedulePostConnectSetup() {
    mainHandler.postDelayed(() -> {
      try {
        if (!isLinkReady()) {
          return;
        }
        YCBTClient.getDeviceSupportFunction(new BleDataResponse() {
          @Override
          public void onDataResponse(int code, float ratio, HashMap response) {
            Log.d(TAG, "getDeviceSupportFunction code=" + code
                + " hasSleep=" + YCBTClient.isSupportFunction("isHasSleep")
                + " hasStep=" + YCBTClient.isSupportFunction("isHasStepCount")
                + " hasEcg=" + YCBTClient.isSupportFunction("isHasEcgRealUpload"));
            mainHandler.post(() -> {
              if (!isLinkReady()) {
                return;
              }
              emitEvent("onCapabilitiesUpdate", buildDeviceCapabilitiesMap());
              try {
                YCBTClient.settingTime(new BleDataResponse() {
                  @Override
                  public void onDataResponse(int code, float ratio, HashMap response) {
                    Log.d(TAG, "settingTime code=" + code);
                    mainHandler.post(() -> {
                      if (!isLinkReady()) {
                        return;
                      }
                      // A sleep sync that starts during this chain takes over. It arms step upload
                      // and polling again through resumeStepPollingAfterSleepSync when it
                      // finishes.
                      if (sleepPromise != null) {
                        Log.d(TAG, "postConnectSetup: defer step monitor, sleep sync active");
                        return;
                      }
                      armRealStepMonitoring();
                      mainHandler.postDelayed(() -> {
                        if (sleepPromise != null) {
                          return;
                        }
                        prefetchTodaySteps();
                        startStepPolling();
                        // The first background real-data read follows 800 ms after polling is
                        // scheduled, and the first poll runs 15 s after that.
                        scheduleBackgroundRealDataFetch(POST_CONNECT_SETUP_DELAY_MS);
                      }, 2_000L);
                    });
                  }
                });
              } catch (Exception e) {
                Log.w(TAG, "settingTime", e);
              }
            });
          }
        });
      } catch (Exception e) {
        Log.w(TAG, "postConnectSetup", e);
      }
    }, POST_CONNECT_SETUP_DELAY_MS);
  }

  /**
   * Replaces any earlier poller. The Runnable schedules itself again only after its fetch
   * finishes, and only while it is still the current stepPollRunnable. So stopStepPolling also
   * stops a fetch already in flight from starting another round.
   */
  private void startStepPolling() {
    stopStepPolling();
    stepPollRunnable = new Runnable() {
      @Override
      public void run() {
        if (!isLinkReady()) {
          stopStepPolling();
          return;
        }
        if (isBleBusy()) {
          mainHandler.postDelayed(this, STEP_POLL_INTERVAL_MS);
          return;
        }
        WritableMap target = Arguments.createMap();
        fetchTodaySteps(target, () -> {
          Integer steps = mapIntOrNull(target, "steps");
          if (steps != null) {
            emitVitalsUpdate(cachedBattery, cachedCharging, null, null, steps);
          }
          if (isLinkReady() && stepPollRunnable == this) {
            mainHandler.postDelayed(this, STEP_POLL_INTERVAL_MS);
          }
        });
      }
    };
    mainHandler.postDelayed(stepPollRunnable, STEP_POLL_INTERVAL_MS);
  }

  private void stopStepPolling() {
    if (stepPollRunnable != null) {
      mainHandler.removeCallbacks(stepPollRunnable);
      stepPollRunnable = null;
    }
  }

  /**
   * Keeps at most one read pending. While a job is busy it tries again every 800 ms, and only a
   * code-0 reply is merged and emitted.
   */
  private void scheduleBackgroundRealDataFetch(long delayMs) {
    if (backgroundRealDataRunnable != null) {
      mainHandler.removeCallbacks(backgroundRealDataRunnable);
    }
    backgroundRealDataRunnable = () -> {
      // Cleared first, so a reschedule from the busy branch can store its own Runnable without
      // being removed.
      backgroundRealDataRunnable = null;
      if (!isLinkReady()) {
        return;
      }
      if (isBleBusy()) {
        Log.d(TAG, "getAllRealData deferred: BLE busy");
        scheduleBackgroundRealDataFetch(800L);
        return;
      }
      try {
        YCBTClient.getAllRealDataFromDevice(new BleDataResponse() {
          @Override
          public void onDataResponse(int code, float ratio, HashMap response) {
            mainHandler.post(() -> {
              Log.d(TAG, "getAllRealData background code=" + code);
              if (code != 0 || response == null) {
                return;
              }
              try {
                WritableMap realMap = Arguments.createMap();
                mergeRealDataInto(response, realMap);
                emitVitalsFromMap(realMap);
              } catch (Exception e) {
                Log.e(TAG, "getAllRealData background", e);
              }
            });
          }
        });
      } catch (Exception e) {
        Log.w(TAG, "getAllRealData background", e);
      }
    };
    mainHandler.postDelayed(backgroundRealDataRunnable, delayMs);
  }

  /**
   * Also empties the measurement queue, so state from the last link cannot leak into the next
   * session.
   */
  private void resetCachedVitalsForNewSession() {
    cachedBattery = 0;
    cachedCharging = false;
    cachedSteps = 0;
    measureQueue = new int[0];
    measureQueueIndex = 0;
  }

  /**
   * Settles every job promise. Refresh, sleep and history resolve with an empty map, while
   * connect, measure and ECG calls reject with DISCONNECTED. Each field is set to null before its
   * promise is settled, so a late SDK callback finds nothing to settle.
   */
  private void cancelAllPendingOps() {
    stopStepPolling();
    if (backgroundRealDataRunnable != null) {
      mainHandler.removeCallbacks(backgroundRealDataRunnable);
      backgroundRealDataRunnable = null;
    }
    sleepEmptyRetryCount = 0;
    sleepBusyRetryCount = 0;
    sleepAuthRetryCount = 0;
    sleepReconnectRetryCount = 0;
    clearConnectTimeout();
    clearRefreshTimeout();
    clearSleepTimeout();
    clearMeasureStepTimeout();
    clearHistorySyncTimeout();
    clearEcgStartTimeout();
    clearEcgStopTimeout();
    clearEcgListTimeout();
    if (historySyncPromise != null) {
      Promise p = historySyncPromise;
      historySyncPromise = null;
      historySyncPendingCount = 0;
      p.resolve(Arguments.createMap());
    }
    if (ecgStartPromise != null) {
      Promise p = ecgStartPromise;
      ecgStartPromise = null;
      p.reject("DISCONNECTED", "连接已断开");
    }
    if (ecgStopPromise != null) {
      Promise p = ecgStopPromise;
      ecgStopPromise = null;
      p.reject("DISCONNECTED", "心电图停止过程中连接已断开");
    }
    if (ecgListPromise != null) {
      Promise p = ecgListPromise;
      ecgListPromise = null;
      p.reject("DISCONNECTED", "连接已断开");
    }
    ecgSessionActive = false;
    ecgDisplayState.reset();
    resetEcgWaveDedupe();
    clearEcgDedicatedRealDataCallback();
    if (connectPromise != null) {
      Promise p = connectPromise;
      connectPromise = null;
      p.reject("DISCONNECTED", "连接已断开");
    }
    if (refreshPromise != null) {
      Promise p = refreshPromise;
      refreshPromise = null;
      p.resolve(Arguments.createMap());
    }
    if (sleepPromise != null) {
      Promise p = sleepPromise;
      sleepPromise = null;
      p.resolve(Arguments.createMap());
    }
    if (measurePromise != null) {
      Promise p = measurePromise;
      measurePromise = null;
      p.reject("DISCONNECTED", "连接已断开");
    }
    currentMeasureType = -1;
    realSportArmed = false;
  }

  /**
   * A missing or non-positive battery falls back to cachedBattery, and missing steps fall back to
   * cachedSteps. Heart rate and SpO2 have no fallback.
   */
  private void emitVitalsFromMap(WritableMap realMap) {
    int battery = mapIntOrNull(realMap, "battery") != null
        ? mapIntOrNull(realMap, "battery")
        : cachedBattery;
    boolean charging = realMap.hasKey("charging") && !realMap.isNull("charging")
        ? realMap.getBoolean("charging")
        : cachedCharging;
    Integer heart = mapIntOrNull(realMap, "heartRate");
    Integer spo2 = mapIntOrNull(realMap, "spo2");
    Integer steps = mapIntOrNull(realMap, "steps");
    if (steps == null && cachedSteps > 0) {
      steps = cachedSteps;
    }
    emitVitalsUpdate(battery, charging, heart, spo2, steps);
  }

  private void clearMeasureStepTimeout() {
    if (measureStepTimeoutRunnable != null) {
      mainHandler.removeCallbacks(measureStepTimeoutRunnable);
      measureStepTimeoutRunnable = null;
    }
  }

  /**
   * Sends appStartMeasurement(0, type) to stop the running step before it rejects. With no pending
   * promise it still stops the step and clears state, but rejects nothing.
   */
  private void failMeasure(String message) {
    clearMeasureStepTimeout();
    clearMeasureScratch();
    if (currentMeasureType >= 0) {
      try {
        YCBTClient.appStartMeasurement(0, currentMeasureType, null);
      } catch (Exception ignored) {
      }
      currentMeasureType = -1;
    }
    if (measurePromise == null) {
      return;
    }
    Promise promise = measurePromise;
    measurePromise = null;
    promise.reject("MEASURE_FAILED", message);
  }

  /**
   * Builds the result in three layers. First the scratch values, then a getAllRealDataFromDevice
   * reply that overwrites the same keys, then history reads for BP or stress that are still
   * missing. Only after that does it emit onVitalsUpdate and resolve.
   */
  private void finishMeasureSuccess() {
    clearMeasureStepTimeout();
    // The promise is taken and the field cleared before the follow-up reads. From then on,
    // captureMeasureRealData ignores packets and other jobs may start.
    Promise promise = measurePromise;
    measurePromise = null;
    WritableMap result = Arguments.createMap();
    if (cachedBattery > 0) {
      result.putInt("battery", cachedBattery);
      result.putBoolean("charging", cachedCharging);
    }
    mergeScratchInto(result);
    Runnable resolveAndEmit = () -> {
      Log.i(TAG, "finishMeasure result keys=" + result.toHashMap().keySet());
      emitVitalsFromMap(result);
      if (promise != null) {
        promise.resolve(result);
      }
    };

    Runnable postHistory = () -> fetchPostMeasureHistory(result, resolveAndEmit);

    try {
      YCBTClient.getAllRealDataFromDevice(new BleDataResponse() {
        @Override
        public void onDataResponse(int code, float ratio, HashMap response) {
          mainHandler.post(() -> {
            if (code == 0 && response != null) {
              mergeRealDataInto(response, result);
            } else {
              Log.d(TAG, "finishMeasure getAllRealData skipped code=" + code);
            }
            postHistory.run();
          });
        }
      });
    } catch (Exception e) {
      Log.w(TAG, "finishMeasure getAllRealData failed", e);
      postHistory.run();
    }
  }

  private boolean completedMeasureIncludes(int type) {
    for (int t : lastCompletedMeasureQueue) {
      if (t == type) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first positive numeric value among the keys, in the order given, or 0 when there
   * is none.
   */
  private static long historyRecordTime(Map<?, ?> record, String... keys) {
    for (String key : keys) {
      Object value = record.get(key);
      if (value instanceof Number && ((Number) value).longValue() > 0) {
        return ((Number) value).longValue();
      }
    }
    return 0L;
  }

  @SuppressWarnings("unchecked")
  private static void mergeLatestBloodHistory(@Nullable HashMap response, WritableMap out) {
    if (response == null || !(response.get("data") instanceof List<?>)) {
      return;
    }
    int bestSbp = 0;
    int bestDbp = 0;
    long bestTime = 0;
    for (Object item : (List<?>) response.get("data")) {
      if (!(item instanceof Map)) {
        continue;
      }
      Map<?, ?> record = (Map<?, ?>) item;
      int sbp = safeInt(record.get("bloodSBP"));
      int dbp = safeInt(record.get("bloodDBP"));
      long time = historyRecordTime(record, "bloodStartTime", "startTime");
      if (time >= bestTime && isPlausibleBloodPressure(sbp, dbp)) {
        bestTime = time;
        bestSbp = sbp;
        bestDbp = dbp;
      }
    }
    if (bestSbp > 0) {
      out.putInt("sbp", bestSbp);
      out.putInt("dbp", bestDbp);
      Log.i(TAG, "postMeasure blood history sbp=" + bestSbp + " dbp=" + bestDbp);
    }
  }

  @SuppressWarnings("unchecked")
  private static void mergeLatestBodyHistory(@Nullable HashMap response, WritableMap out) {
    if (response == null || !(response.get("data") instanceof List<?>)) {
      return;
    }
    double bestStress = 0.0;
    long bestTime = 0;
    for (Object item : (List<?>) response.get("data")) {
      if (!(item instanceof Map)) {
        continue;
      }
      Map<?, ?> record = (Map<?, ?>) item;
      long time = historyRecordTime(record, "time", "startTime");
      double stress = parseBodyStress(record);
      if (time >= bestTime && stress > 0) {
        bestTime = time;
        bestStress = stress;
      }
    }
    if (bestStress > 0) {
      out.putDouble("stress", bestStress);
      Log.i(TAG, "postMeasure body history stress=" + bestStress);
    }
  }

  /** Fills missing BP / stress after a measurement from the band's blood and body history. */
  private void fetchPostMeasureHistory(WritableMap result, Runnable onDone) {
    // BP or stress history is read only when that type was in the last queue and the result still
    // lacks the value. Otherwise onDone runs at once.
    boolean needBp = completedMeasureIncludes(MEASURE_TYPE_BP) && !result.hasKey("sbp");
    boolean needStress = completedMeasureIncludes(MEASURE_TYPE_PRESSURE) && !result.hasKey("stress");
    if (!needBp && !needStress) {
      onDone.run();
      return;
    }

    // After an 800 ms delay, blood history 1288 is read first and body history 1331 second. Each
    // stage moves on even after a failure, so onDone still runs once.
    mainHandler.postDelayed(() -> {
      Runnable fetchBodyHistory = () -> {
        if (!needStress) {
          onDone.run();
          return;
        }
        try {
          YCBTClient.healthHistoryData(
              1331,
              (code, ratio, response) -> mainHandler.post(() -> {
                if (code == 0) {
                  mergeLatestBodyHistory(response, result);
                } else {
                  Log.w(TAG, "postMeasure body history code=" + code);
                }
                onDone.run();
              }));
        } catch (Exception e) {
          Log.w(TAG, "postMeasure body history failed", e);
          onDone.run();
        }
      };
      if (!needBp) {
        fetchBodyHistory.run();
        return;
      }
      try {
        YCBTClient.healthHistoryData(
            1288,
            (code, ratio, response) -> mainHandler.post(() -> {
              if (code == 0) {
                mergeLatestBloodHistory(response, result);
              } else {
                Log.w(TAG, "postMeasure blood history code=" + code);
              }
              fetchBodyHistory.run();
            }));
      } catch (Exception e) {
        Log.w(TAG, "postMeasure blood history failed", e);
        fetchBodyHistory.run();
      }
    }, POST_CONNECT_SETUP_DELAY_MS);
  }

  /**
   * Receives both the appStartMeasurement reply and deviceToApp pushes. Only a measurement-result
   * packet whose byte 0 equals the running type counts, and byte 1 equal to 1 means success.
   * During the SpO2 step, bytes {2,1} advance the queue, {2,0} fail it, and {0,1} are ignored.
   */
  private void handleMeasureDataResponse(HashMap response) {
    if (response == null || measurePromise == null) {
      return;
    }
    int dataType = safeInt(response.get("dataType"));
    if (dataType != DATATYPE_DEVICE_MEASUREMENT_RESULT) {
      return;
    }
    Object rawData = response.get("datas");
    if (!(rawData instanceof byte[])) {
      return;
    }
    byte[] datas = (byte[]) rawData;
    if (datas.length < 2) {
      return;
    }
    int type = datas[0] & 0xFF;
    int status = datas[1] & 0xFF;
    Log.i(TAG, "measure result type=" + type + " status=" + status + " current=" + currentMeasureType);
    if (type != currentMeasureType) {
      return;
    }
    clearMeasureStepTimeout();
    try {
      // Stops the band's measurement for this type before the next type starts or the failure is
      // reported.
      YCBTClient.appStartMeasurement(0, currentMeasureType, null);
    } catch (Exception ignored) {
    }
    currentMeasureType = -1;
    if (status != 1) {
      failMeasure("手环测量失败，请佩戴后重试");
      return;
    }
    measureQueueIndex++;
    startNextMeasureStep();
  }

  /**
   * Called once per queue entry, and past the end it finishes. The previous step's timeout was
   * already removed by handleMeasureDataResponse before the next one is armed.
   */
  private void startNextMeasureStep() {
    if (measurePromise == null) {
      return;
    }
    if (measureQueueIndex >= measureQueue.length) {
      finishMeasureSuccess();
      return;
    }
    currentMeasureType = measureQueue[measureQueueIndex];
    Log.i(TAG, "appStartMeasurement type=" + currentMeasureType);
    measureStepTimeoutRunnable = () -> failMeasure("测量超时，请佩戴手环并重试");
    mainHandler.postDelayed(measureStepTimeoutRunnable, MEASURE_STEP_TIMEOUT_MS);
    YCBTClient.appStartMeasurement(
        1,
        currentMeasureType,
        new BleDataResponse() {
          @Override
          public void onDataResponse(int code, float ratio, HashMap response) {
            mainHandler.post(() -> handleMeasureDataResponse(response));
          }
        });
  }

  @SuppressWarnings("unchecked")
  private static int toMinutes(int value) {
    if (value <= 0) {
      return 0;
    }
    // Values of 600 and above are treated as seconds.
    if (value >= 600) {
      return Math.round(value / 60f);
    }
    return value;
  }

  /**
   * Prefers endTime, then startTime. A night with neither sorts as 0.
   */
  private static long nightSortKey(@Nullable Map<?, ?> item) {
    Object endTime = item.get("endTime");
    if (endTime instanceof Number) {
      return ((Number) endTime).longValue();
    }
    Object startTime = item.get("startTime");
    if (startTime instanceof Number) {
      return ((Number) startTime).longValue();
    }
    return 0L;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  private static WritableMap parseNightSleep(@Nullable Map<?, ?> item) {
    int deep = toMinutes(safeInt(item.get("deepSleepTotal")));
    int light = toMinutes(safeInt(item.get("lightSleepTotal")));
    int rem = toMinutes(safeInt(item.get("rapidEyeMovementTotal")));
    int awake = toMinutes(safeInt(item.get("wakeDuration")));
    int total = deep + light + rem;
    if (total <= 0 || total > MAX_PLAUSIBLE_SLEEP_MINUTES) {
      return null;
    }
    WritableMap map = Arguments.createMap();
    map.putInt("totalMinutes", total);
    map.putInt("deepMinutes", deep);
    map.putInt("lightMinutes", light);
    map.putInt("remMinutes", rem);
    map.putInt("awakeMinutes", awake);
    if (item.get("startTime") instanceof Number) {
      map.putDouble("startTimeMs", ((Number) item.get("startTime")).doubleValue());
    }
    if (item.get("endTime") instanceof Number) {
      map.putDouble("endTimeMs", ((Number) item.get("endTime")).doubleValue());
    }
    return map;
  }

  /**
   * Overwrites only the keys source has, so fields such as sleepHistory already in target stay.
   */
  private static void mergeSleepMap(WritableMap target, WritableMap source) {
    if (source.hasKey("totalMinutes")) {
      target.putInt("totalMinutes", source.getInt("totalMinutes"));
    }
    if (source.hasKey("deepMinutes")) {
      target.putInt("deepMinutes", source.getInt("deepMinutes"));
    }
    if (source.hasKey("lightMinutes")) {
      target.putInt("lightMinutes", source.getInt("lightMinutes"));
    }
    if (source.hasKey("remMinutes")) {
      target.putInt("remMinutes", source.getInt("remMinutes"));
    }
    if (source.hasKey("awakeMinutes")) {
      target.putInt("awakeMinutes", source.getInt("awakeMinutes"));
    }
    if (source.hasKey("startTimeMs")) {
      target.putDouble("startTimeMs", source.getDouble("startTimeMs"));
    }
    if (source.hasKey("endTimeMs")) {
      target.putDouble("endTimeMs", source.getDouble("endTimeMs"));
    }
  }

  /**
   * Registers the SDK callbacks once. Callers are already on the main thread, so the initialized
   * flag needs no locking.
   */
  private void ensureInitialized() {
    if (initialized) {
      return;
    }
    YCBTClient.initClient(reactContext.getApplicationContext(), true, true);
    YCBTClient.registerBleStateChange(globalConnectListener);
    YCBTClient.appRegisterRealDataCallBack(new BleRealDataResponse() {
      @Override
      public void onRealDataResponse(int dataType, HashMap response) {
        if (response == null) {
          return;
        }
        mainHandler.post(() -> {
          try {
            // ECG types are checked first. REALDATA_ECG_HR equals REALDATA_BLOOD, so it counts as
            // ECG only while a session is active.
            if (dataType == REALDATA_ECG
                || (dataType == REALDATA_ECG_HR && ecgSessionActive)
                || dataType == REALDATA_ECG_HR_AI
                || dataType == REALDATA_ECG_HRV
                || dataType == REALDATA_ECG_RR
                || dataType == REALDATA_ECG_STATUS) {
              handleEcgRealData(dataType, response);
              return;
            }
            if (dataType == REALDATA_SPORT) {
              Log.d(TAG, "onRealDataResponse sport raw=" + response);
            }
            Integer heart = null;
            Integer spo2 = null;
            Integer steps = null;
            if (dataType == REALDATA_HEART) {
              heart = positiveOrNull(safeInt(response.get("heartValue")));
            } else if (dataType == REALDATA_SPO2) {
              spo2 = positiveOrNull(safeInt(response.get("bloodOxygenValue")));
            } else if (dataType == REALDATA_SPORT) {
              steps = positiveOrNull(safeInt(response.get("sportStep")));
              if (steps != null) {
                cachedSteps = steps;
                Log.d(TAG, "real sport push steps=" + steps);
              }
            } else if (dataType == REALDATA_EXERCISE) {
              WritableMap exerciseParams = Arguments.createMap();
              exerciseParams.putInt("calories", safeInt(response.get("sportsRealCalories")));
              exerciseParams.putInt("distance", safeInt(response.get("sportsRealDistance")));
              exerciseParams.putInt("steps", safeInt(response.get("sportsRealSteps")));
              exerciseParams.putInt("heartRate", safeInt(response.get("sportsRealHeartRate")));
              emitEvent("onSportRealData", exerciseParams);
            }
            // Sees each non-ECG packet, including blood and body packets that give no vitals event
            // below.
            captureMeasureRealData(dataType, response);
            // Only heart, SpO2 or sport packets with a positive value emit onVitalsUpdate. Steps
            // fall back to cachedSteps when the packet has none.
            if (heart == null && spo2 == null && steps == null) {
              return;
            }
            emitVitalsUpdate(cachedBattery, cachedCharging, heart, spo2,
                steps != null ? steps : (cachedSteps > 0 ? cachedSteps : null));
          } catch (Exception e) {
            Log.e(TAG, "onRealDataResponse", e);
          }
        });
      }
    });
    // Messages pushed by the band with code 0 go to handleMeasureDataResponse, which ignores them
    // unless a measurement is running.
    YCBTClient.deviceToApp(new BleDeviceToAppDataResponse() {
      @Override
      public void onDataResponse(int code, HashMap response) {
        if (code != 0 || response == null) {
          return;
        }
        mainHandler.post(() -> {
          try {
            handleMeasureDataResponse(response);
          } catch (Exception e) {
            Log.e(TAG, "deviceToApp", e);
          }
        });
      }
    });
    initialized = true;
    Log.i(TAG, "YCBTClient initialized");
  }

  /**
   * Upper-cases the name and matches one prefix and two substrings. Empty names are never
   * excluded.
   */
  private static boolean isLikelyNonHealthWearName(String name) {
    if (TextUtils.isEmpty(name)) {
      return false;
    }
    String upper = name.toUpperCase(Locale.US);
    return upper.startsWith("OM_P1A")
        || upper.contains("COOLRING")
        || upper.contains("LUCKRING");
  }

  /**
   * Accepts only the upper-case colon form, such as AA:BB:CC:01:02:03. Callers upper-case first,
   * so lower-case input still passes.
   */
  private static boolean isValidMac(String mac) {
    if (TextUtils.isEmpty(mac)) {
      return false;
    }
    return mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}");
  }

  private boolean isLinkReady() {
    return YCBTClient.connectState() == 10;
  }

  /**
   * Also accepts state 9. startSyncSleep uses this to keep waiting rather than reject while the
   * link is not yet at 10.
   */
  private boolean isBleConnected() {
    int state = YCBTClient.connectState();
    return state == 10
        || state == 9;
  }

  private void clearConnectTimeout() {
    if (connectTimeoutRunnable != null) {
      mainHandler.removeCallbacks(connectTimeoutRunnable);
      connectTimeoutRunnable = null;
    }
  }

  private void clearRefreshTimeout() {
    if (refreshTimeoutRunnable != null) {
      mainHandler.removeCallbacks(refreshTimeoutRunnable);
      refreshTimeoutRunnable = null;
    }
  }

  private void clearSleepTimeout() {
    if (sleepTimeoutRunnable != null) {
      mainHandler.removeCallbacks(sleepTimeoutRunnable);
      sleepTimeoutRunnable = null;
    }
  }

  /**
   * Without a promise, for example after a sleep reconnect, it still runs post-connect setup once
   * per link if state 10 holds. With a promise, setup is scheduled before the promise resolves.
   */
  private void resolveConnectSuccess() {
    clearConnectTimeout();
    if (connectPromise == null) {
      if (!connectResolved && isLinkReady()) {
        connectResolved = true;
        schedulePostConnectSetup();
      }
      return;
    }
    Promise promise = connectPromise;
    connectPromise = null;
    connectResolved = true;
    schedulePostConnectSetup();
    promise.resolve(null);
  }

  /**
   * Does not disconnect. A later state 10 from the same attempt still runs setup through
   * resolveConnectSuccess's no-promise branch.
   */
  private void rejectConnect(String message) {
    Log.e(TAG, "connect failed mac=" + connectedMac + " reason=" + message);
    clearConnectTimeout();
    if (connectPromise == null) {
      return;
    }
    Promise promise = connectPromise;
    connectPromise = null;
    promise.reject("CONNECT_FAILED", message);
  }

  private void handleConnectState(int state) {
    Log.d(TAG, "connect state=" + state
        + " jieli=" + YCBTClient.isJieLi()
        + " authPass=" + YCBTClient.getAuthPass());
    // States other than 10, 3 and 1 are only logged.
    switch (state) {
      case 10:
        // Link ready.
        emitConnectionState(true, connectedMac, null);
        resolveConnectSuccess();
        break;
      case 3:
      case 1:
        // 3: disconnected, 1: connect timeout.
        connectResolved = false;
        realSportArmed = false;
        cancelEcgSessionOnDisconnect();
        emitConnectionState(false, connectedMac, "disconnect");
        if (connectPromise != null) {
          rejectConnect(state == 1 ? "连接超时" : "连接断开");
        }
        break;
      default:
        break;
    }
  }

  @ReactMethod
  public void init(@Nullable String optionsJson, Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        promise.resolve(null);
      } catch (Exception e) {
        promise.reject("INIT_FAILED", e.getMessage(), e);
      }
    });
  }

  /**
   * Sets the scan length in seconds, at least 5. For example, 3000 ms gives 5 and 12400 ms gives
   * 12.
   */
  @ReactMethod
  public void startScan(double windowMs, Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        // A scan already running is left as it is, and the call resolves at once.
        if (scanning) {
          promise.resolve(null);
          return;
        }
        seenScanMacs.clear();
        scannedDeviceByMac.clear();
        scanning = true;
        int scanSeconds = Math.max(5, (int) Math.round(windowMs / 1000.0));
        YCBTClient.startScanBle(new BleScanResponse() {
          @Override
          public void onScanResponse(int state, ScanDeviceBean item) {
            mainHandler.post(() -> handleScanResponse(state, item));
          }
        }, scanSeconds, HEALTHWEAR_MANUFACTURER_IDS);
        promise.resolve(null);
      } catch (Exception e) {
        scanning = false;
        promise.reject("SCAN_FAILED", e.getMessage(), e);
      }
    });
  }

  private void handleScanResponse(int state, @Nullable ScanDeviceBean item) {
    // State 2 marks the end of the scan.
    if (state == 2) {
      scanning = false;
      return;
    }
    if (item == null || TextUtils.isEmpty(item.getDeviceMac())) {
      return;
    }
    String mac = item.getDeviceMac().toUpperCase(Locale.US);
    if (!isValidMac(mac)) {
      return;
    }
    String name = TextUtils.isEmpty(item.getDeviceName()) ? "HealthWear" : item.getDeviceName();
    if (isLikelyNonHealthWearName(name)) {
      return;
    }
    // The bean is stored before the repeat check, so connect uses the newest advertisement while
    // the event fires only for the first.
    scannedDeviceByMac.put(mac, item);
    if (!seenScanMacs.add(mac)) {
      return;
    }
    WritableMap params = Arguments.createMap();
    params.putString("mac", mac);
    params.putString("name", name);
    params.putInt("rssi", item.getDeviceRssi());
    if (item.getBattery() > 0) {
      params.putInt("battery", item.getBattery());
    }
    emitEvent("onScanResult", params);
  }

  /**
   * Always resolves, even when stopScanBle throws.
   */
  @ReactMethod
  public void stopScan(Promise promise) {
    mainHandler.post(() -> {
      try {
        if (scanning) {
          YCBTClient.stopScanBle();
        }
        scanning = false;
        promise.resolve(null);
      } catch (Throwable e) {
        scanning = false;
        Log.w(TAG, "stopScanBle", e);
        promise.resolve(null);
      }
    });
  }

  @ReactMethod
  public void connect(String mac, Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        if (TextUtils.isEmpty(mac)) {
          promise.reject("INVALID_MAC", "MAC 为空");
          return;
        }
        if (connectPromise != null) {
          promise.reject("BUSY", "连接进行中");
          return;
        }
        // Scanning is stopped and the per-session caches reset before the MAC is checked.
        YCBTClient.stopScanBle();
        scanning = false;
        resetCachedVitalsForNewSession();
        connectedMac = mac.toUpperCase(Locale.US);
        connectResolved = false;
        realSportArmed = false;
        if (!isValidMac(connectedMac)) {
          promise.reject("INVALID_MAC", "MAC 格式无效: " + mac);
          return;
        }
        emitConnectionState(false, connectedMac, null);
        ScanDeviceBean scanned = scannedDeviceByMac.get(connectedMac);
        Log.i(TAG, "connect request mac=" + connectedMac);

        // Any existing link is dropped first. connectBle follows 350 ms later, and the BUSY check
        // is repeated then because another connect may have claimed connectPromise in between.
        YCBTClient.disconnectBle();
        String target = connectedMac;
        mainHandler.postDelayed(() -> {
          if (connectPromise != null) {
            promise.reject("BUSY", "连接进行中");
            return;
          }
          connectPromise = promise;
          // A later connect within the 350 ms has moved connectedMac (a disconnect clears it).
          if (!TextUtils.isEmpty(connectedMac)) {
            connectedMac = target;
          }
          connectTimeoutRunnable = () -> rejectConnect("连接超时");
          mainHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);

          BleConnectResponse perRequestListener = new BleConnectResponse() {
            @Override
            public void onConnectResponse(final int state) {
              mainHandler.post(() -> handleConnectState(state));
            }
          };
          try {
            // With a scanned bean the advertised name is passed too; otherwise only the MAC is
            // sent.
            if (scanned != null && scanned.device != null) {
              String name = TextUtils.isEmpty(scanned.getDeviceName())
                  ? ""
                  : scanned.getDeviceName();
              Log.i(TAG, "connectBle mac=" + connectedMac + " name=" + name);
              YCBTClient.connectBle(connectedMac, name, perRequestListener);
            } else {
              Log.i(TAG, "connectBle fallback mac=" + connectedMac);
              YCBTClient.connectBle(connectedMac, perRequestListener);
            }
          } catch (Exception e) {
            if (connectPromise != null) {
              Promise p = connectPromise;
              connectPromise = null;
              clearConnectTimeout();
              p.reject("CONNECT_FAILED", e.getMessage(), e);
            }
          }
        }, 350L);
      } catch (Exception e) {
        connectPromise = null;
        promise.reject("CONNECT_FAILED", e.getMessage(), e);
      }
    });
  }

  /**
   * cancelAllPendingOps settles jobs and timers before disconnectBle. The cleared connectedMac
   * tells a pending delayed connect not to restore its target.
   */
  @ReactMethod
  public void disconnect(Promise promise) {
    mainHandler.post(() -> {
      try {
        cancelAllPendingOps();
        YCBTClient.disconnectBle();
        resetCachedVitalsForNewSession();
        connectedMac = "";
        emitConnectionState(false, null, null);
        promise.resolve(null);
      } catch (Exception e) {
        promise.reject("DISCONNECT_FAILED", e.getMessage(), e);
      }
    });
  }

  @ReactMethod
  public void isConnected(Promise promise) {
    mainHandler.post(() -> promise.resolve(isLinkReady()));
  }

  /**
   * Reads device info and today's steps in parallel and resolves when both have reported, or after
   * 25 s with what arrived by then.
   */
  @ReactMethod
  public void refreshBandData(Promise promise) {
    mainHandler.post(() -> {
      if (!isLinkReady()) {
        promise.reject("NOT_CONNECTED", "设备未连接");
        return;
      }
      if (isBleBusy()) {
        promise.reject("BUSY", "其他数据同步进行中");
        return;
      }
      refreshPromise = promise;
      HashMap<String, Object> vitals = new HashMap<>();
      if (cachedSteps > 0) {
        vitals.put("steps", cachedSteps);
      }
      // Single-element arrays serve as flags the lambdas can set. finishIfReady acts only when
      // both flags are true and the promise is still pending.
      final boolean[] infoDone = {false};
      final boolean[] stepsDone = {false};
      refreshTimeoutRunnable = () -> {
        Promise p = refreshPromise;
        refreshPromise = null;
        clearRefreshTimeout();
        if (p != null) {
          try {
            // The timeout resolves with a copy of the values gathered so far, for example battery
            // without steps.
            p.resolve(Arguments.makeNativeMap(new HashMap<>(vitals)));
          } catch (Exception e) {
            Log.e(TAG, "refreshBandData timeout resolve", e);
            p.resolve(Arguments.createMap());
          }
        }
      };
      mainHandler.postDelayed(refreshTimeoutRunnable, DATA_TIMEOUT_MS);

      Runnable finishIfReady = () -> {
        if (!infoDone[0] || !stepsDone[0] || refreshPromise == null) {
          return;
        }
        Promise p = refreshPromise;
        refreshPromise = null;
        clearRefreshTimeout();
        try {
          Integer steps = mapIntOrNull(vitals, "steps");
          if (steps == null && cachedSteps > 0) {
            steps = cachedSteps;
          }
          emitVitalsUpdate(
              cachedBattery,
              cachedCharging,
              mapIntOrNull(vitals, "heartRate"),
              mapIntOrNull(vitals, "spo2"),
              steps);
          p.resolve(Arguments.makeNativeMap(new HashMap<>(vitals)));
        } catch (Exception e) {
          Log.e(TAG, "refreshBandData resolve", e);
          p.resolve(Arguments.createMap());
        }
      };

      try {
        YCBTClient.getDeviceInfo(new BleDataResponse() {
          @Override
          public void onDataResponse(int code, float ratio, HashMap response) {
            mainHandler.post(() -> {
              if (refreshPromise == null) {
                return;
              }
              try {
                if (response != null) {
                  Object data = response.get("data");
                  if (data instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) data;
                    int battery = safeInt(map.get("deviceBatteryValue"));
                    int batteryState = safeInt(map.get("deviceBatteryState"));
                    if (battery > 0) {
                      cachedBattery = battery;
                      // A battery state of 1 counts as charging. Battery and charging are stored
                      // only when the level is positive.
                      cachedCharging = batteryState == 1;
                      vitals.put("battery", battery);
                      vitals.put("charging", cachedCharging);
                    }
                    String version = map.get("deviceVersion") != null
                        ? String.valueOf(map.get("deviceVersion"))
                        : "";
                    if (!TextUtils.isEmpty(version)) {
                      vitals.put("firmwareVersion", version);
                    }
                  }
                }
              } catch (Exception e) {
                Log.e(TAG, "getDeviceInfo callback", e);
              } finally {
                infoDone[0] = true;
                finishIfReady.run();
              }
            });
          }
        });

        fetchTodaySteps(vitals, () -> {
          stepsDone[0] = true;
          finishIfReady.run();
        });
      } catch (Exception e) {
        Promise p = refreshPromise;
        refreshPromise = null;
        clearRefreshTimeout();
        if (p != null) {
          p.reject("REFRESH_FAILED", e.getMessage(), e);
        } else {
          promise.reject("REFRESH_FAILED", e.getMessage(), e);
        }
      }
    });
  }

  /**
   * Keys are lower-cased, so "SpO2" reaches the spo2 case. A null or unknown key runs heart rate,
   * then SpO2.
   */
  @ReactMethod
  public void runMeasurement(@Nullable String typeKey, Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        if (!isLinkReady()) {
          promise.reject("NOT_CONNECTED", "设备未连接");
          return;
        }
        if (isBleBusy()) {
          promise.reject("BUSY", "其他数据同步进行中");
          return;
        }
        measurePromise = promise;
        measureQueueIndex = 0;
        clearMeasureScratch();
        String key = typeKey == null ? "health" : typeKey.toLowerCase(Locale.US);
        switch (key) {
          case "single":
            measureQueue = new int[]{MEASURE_TYPE_HR};
            break;
          case "heart_rate":
            measureQueue = new int[]{MEASURE_TYPE_HR};
            break;
          case "blood_pressure":
            measureQueue = new int[]{MEASURE_TYPE_BP};
            break;
          case "spo2":
            measureQueue = new int[]{MEASURE_TYPE_SPO2};
            break;
          case "bp":
            measureQueue = new int[]{MEASURE_TYPE_BP};
            break;
          case "hrv":
            measureQueue = new int[]{MEASURE_TYPE_HRV};
            break;
          case "stress":
            measureQueue = new int[]{MEASURE_TYPE_PRESSURE};
            break;
          case "temperature":
            measureQueue = new int[]{MEASURE_TYPE_TEMP};
            break;
          case "temp":
            measureQueue = new int[]{MEASURE_TYPE_TEMP};
            break;
          case "glucose":
            measureQueue = new int[]{MEASURE_TYPE_BLOOD_SUGAR};
            break;
          case "blood_sugar":
            measureQueue = new int[]{MEASURE_TYPE_BLOOD_SUGAR};
            break;
          case "uric_acid":
            measureQueue = new int[]{MEASURE_TYPE_URIC_ACID};
            break;
          case "blood_fat":
            measureQueue = new int[]{MEASURE_TYPE_BLOOD_FAT};
            break;
          case "lipids":
            measureQueue = new int[]{MEASURE_TYPE_BLOOD_FAT};
            break;
          default:
            measureQueue = new int[]{MEASURE_TYPE_HR, MEASURE_TYPE_SPO2};
            break;
        }
        // Saved before the first step so fetchPostMeasureHistory knows which types ran.
        lastCompletedMeasureQueue = measureQueue.clone();
        startNextMeasureStep();
      } catch (Exception e) {
        measurePromise = null;
        promise.reject("MEASURE_FAILED", e.getMessage(), e);
      }
    });
  }

  @ReactMethod
  public void syncSleep(Promise promise) {
    mainHandler.post(() -> startSyncSleep(promise));
  }

  /**
   * Waits, then claims sleepPromise. It arms a 45 s timeout, and runs the preparation chain before
   * the history read.
   */
  private void startSyncSleep(Promise promise) {
    if (!isLinkReady()) {
      // While the band is connected but not at state 10, it waits in 500 ms steps using the same
      // counter as the busy wait.
      if (sleepBusyRetryCount < SLEEP_BUSY_MAX_RETRIES && isBleConnected()) {
        sleepBusyRetryCount++;
        Log.d(TAG, "syncSleep waiting for link ready retry=" + sleepBusyRetryCount);
        mainHandler.postDelayed(() -> startSyncSleep(promise), 500L);
        return;
      }
      Log.w(TAG, "syncSleep rejected: not connected");
      sleepBusyRetryCount = 0;
      promise.reject("NOT_CONNECTED", "设备未连接");
      return;
    }
    if (isBleBusy()) {
      if (sleepBusyRetryCount < SLEEP_BUSY_MAX_RETRIES) {
        sleepBusyRetryCount++;
        Log.d(TAG, "syncSleep waiting for BLE idle retry=" + sleepBusyRetryCount
            + " refresh=" + (refreshPromise != null)
            + " measure=" + (measurePromise != null));
        mainHandler.postDelayed(() -> startSyncSleep(promise), 500L);
        return;
      }
      Log.w(TAG, "syncSleep rejected: BLE busy refresh=" + (refreshPromise != null)
          + " measure=" + (measurePromise != null));
      sleepBusyRetryCount = 0;
      promise.reject("BUSY", "其他数据同步进行中");
      return;
    }
    sleepBusyRetryCount = 0;
    sleepPromise = promise;
    sleepEmptyRetryCount = 0;
    sleepAuthRetryCount = 0;
    sleepReconnectRetryCount = 0;
    WritableMap result = Arguments.createMap();
    // totalMinutes starts at 0, so later getInt checks always find the key and an empty sync
    // resolves as 0.
    result.putInt("totalMinutes", 0);
    Log.i(TAG, "syncSleep start mac=" + connectedMac
        + " hasSleepSupport=" + YCBTClient.isSupportFunction("isHasSleep")
        + " jieli=" + YCBTClient.isJieLi()
        + " authPass=" + YCBTClient.getAuthPass());
    // Resolves with the result as it stands, including any night already merged, and then resumes
    // polling.
    sleepTimeoutRunnable = () -> {
      Log.w(TAG, "syncSleep timeout after " + SLEEP_TIMEOUT_MS + "ms, totalMinutes=0");
      sleepEmptyRetryCount = 0;
      Promise p = sleepPromise;
      sleepPromise = null;
      clearSleepTimeout();
      if (p != null) {
        p.resolve(result);
      }
      resumeStepPollingAfterSleepSync();
    };
    mainHandler.postDelayed(sleepTimeoutRunnable, SLEEP_TIMEOUT_MS);
    prepareVendorSleepSync(() -> requestSleepHistory(result));
  }

  /**
   * Pauses step polling and real sport upload, ensures JieLi auth and reads today's steps
   * before queueing the sport history request and running onReady.
   */
  private void prepareVendorSleepSync(Runnable onReady) {
    // Polling and the pending background read stop here and are started again by
    // resumeStepPollingAfterSleepSync.
    stopStepPolling();
    if (backgroundRealDataRunnable != null) {
      mainHandler.removeCallbacks(backgroundRealDataRunnable);
      backgroundRealDataRunnable = null;
    }
    // Chain order: turn off real sport upload, pass auth, read steps into a throwaway map
    // (cachedSteps still updates), then 300 ms later request sport history and run onReady.
    disableRealSportUpload(() -> ensureJieLiAuth(() ->
        fetchTodaySteps(
            Arguments.createMap(),
            () -> mainHandler.postDelayed(() -> queueVendorSportThenSleep(onReady), 300L))));
  }

  /** Requests sport history (result is only logged) and runs onReady without waiting for it. */
  private void queueVendorSportThenSleep(Runnable onReady) {
    if (YCBTClient.isSupportFunction("isHasStepCount")) {
      try {
        YCBTClient.healthHistoryData(
            1282,
            new BleDataResponse() {
              @Override
              public void onDataResponse(int code, float ratio, HashMap response) {
                mainHandler.post(() -> {
                  int records = response != null && response.get("data") instanceof List
                      ? ((List<?>) response.get("data")).size()
                      : 0;
                  Log.i(TAG, "vendor pre-sync sport code=" + code + " records=" + records);
                });
              }
            });
      } catch (Exception e) {
        Log.w(TAG, "queueVendorSportThenSleep", e);
      }
    }
    onReady.run();
  }

  /** Reconnects once and retries the sleep sync; otherwise finishes with the current result. */
  private void tryReconnectThenSleep(WritableMap result) {
    // Only while sleepReconnectRetryCount is 0 and a MAC is known; otherwise it finishes with the
    // current result.
    if (sleepReconnectRetryCount >= 1 || TextUtils.isEmpty(connectedMac)) {
      finishSleepSync(result);
      return;
    }
    sleepReconnectRetryCount++;
    String targetMac = connectedMac;
    stopStepPolling();
    realSportArmed = false;
    Log.i(TAG, "syncSleep empty, reconnect retry=" + sleepReconnectRetryCount
        + " mac=" + targetMac);
    try {
      YCBTClient.disconnectBle();
    } catch (Exception e) {
      Log.w(TAG, "tryReconnectThenSleep disconnect", e);
    }
    connectResolved = false;
    // connectBle is issued 1.2 s after disconnectBle, and only if the sleep sync is still pending.
    mainHandler.postDelayed(() -> {
      if (sleepPromise == null) {
        return;
      }
      BleConnectResponse perRequestListener = new BleConnectResponse() {
        @Override
        public void onConnectResponse(final int state) {
          mainHandler.post(() -> handleConnectState(state));
        }
      };
      try {
        ScanDeviceBean scanned = scannedDeviceByMac.get(targetMac);
        if (scanned != null && scanned.device != null) {
          String name = TextUtils.isEmpty(scanned.getDeviceName())
              ? ""
              : scanned.getDeviceName();
          YCBTClient.connectBle(targetMac, name, perRequestListener);
        } else {
          YCBTClient.connectBle(targetMac, perRequestListener);
        }
      } catch (Exception e) {
        Log.e(TAG, "tryReconnectThenSleep connect", e);
        finishSleepSync(result);
        return;
      }
      // Link-ready and auth are polled here rather than in the connect listener.
      waitLinkReadyForSleepRetry(result, 0);
    }, 1_200L);
  }

  /**
   * Polls every 500 ms for up to 50 ticks, about 25 s, for state 10 and, on JieLi bands, auth.
   * Once ready it waits 2 s and runs the whole preparation chain again.
   */
  private void waitLinkReadyForSleepRetry(WritableMap result, int tick) {
    if (sleepPromise == null) {
      return;
    }
    if (isLinkReady() && (!YCBTClient.isJieLi() || YCBTClient.getAuthPass())) {
      Log.i(TAG, "reconnect ready, retry sleep sync tick=" + tick
          + " authPass=" + YCBTClient.getAuthPass());
      mainHandler.postDelayed(() -> {
        if (sleepPromise == null) {
          return;
        }
        prepareVendorSleepSync(() -> requestSleepHistory(result));
      }, 2_000L);
      return;
    }
    if (tick >= 50) {
      Log.w(TAG, "reconnect wait timeout for sleep sync");
      finishSleepSync(result);
      return;
    }
    mainHandler.postDelayed(() -> waitLinkReadyForSleepRetry(result, tick + 1), 500L);
  }

  /**
   * When upload is not armed, onDone runs at once. Otherwise onDone runs after the band's reply,
   * so the next command follows the disable, and the flag is cleared only on that reply.
   */
  private void disableRealSportUpload(Runnable onDone) {
    if (!realSportArmed) {
      onDone.run();
      return;
    }
    try {
      YCBTClient.appRealSportFromDevice(
          0,
          new BleDataResponse() {
            @Override
            public void onDataResponse(int code, float ratio, HashMap response) {
              mainHandler.post(() -> {
                realSportArmed = false;
                Log.d(TAG, "real sport upload disabled before sleep sync code=" + code);
                onDone.run();
              });
            }
          });
    } catch (Exception e) {
      Log.w(TAG, "disableRealSportUpload", e);
      onDone.run();
    }
  }

  private static final int MAX_SLEEP_AUTH_RETRIES = 5;

  /**
   * On JieLi bands without auth, calls setAuthPass until it passes; after
   * MAX_SLEEP_AUTH_RETRIES attempts onReady runs anyway.
   */
  private void ensureJieLiAuth(Runnable onReady) {
    // Makes up to five setAuthPass attempts, 800 ms apart. Success also resets
    // sleepReconnectRetryCount.
    if (!YCBTClient.isJieLi() || YCBTClient.getAuthPass()) {
      onReady.run();
      return;
    }
    if (sleepAuthRetryCount >= MAX_SLEEP_AUTH_RETRIES) {
      Log.w(TAG, "ensureJieLiAuth: max retries, proceeding anyway");
      onReady.run();
      return;
    }
    sleepAuthRetryCount++;
    Log.i(TAG, "ensureJieLiAuth: triggering setAuthPass retry=" + sleepAuthRetryCount);
    YCBTClient.setAuthPass(new BleDataResponse() {
      @Override
      public void onDataResponse(int code, float ratio, HashMap response) {
        mainHandler.post(() -> {
          Log.i(TAG, "ensureJieLiAuth callback code=" + code
              + " authPass=" + YCBTClient.getAuthPass());
          if (code == 0 && YCBTClient.getAuthPass()) {
            sleepAuthRetryCount = 0;
            sleepReconnectRetryCount = 0;
            onReady.run();
          } else {
            mainHandler.postDelayed(() -> ensureJieLiAuth(onReady), 800L);
          }
        });
      }
    });
  }

  private void syncSportHistoryBeforeSleep(Runnable onDone) {
    queueVendorSportThenSleep(onDone);
  }

  /**
   * Shared resume for sleep and history sync. It does nothing while a job is busy, so callers
   * clear their own promise first.
   */
  private void resumeStepPollingAfterSleepSync() {
    if (!isLinkReady() || isBleBusy()) {
      return;
    }
    startStepPolling();
    if (!realSportArmed) {
      armRealStepMonitoring();
    }
  }

  /** Reads the sleep history and merges the latest parseable night into result. */
  private void requestSleepHistory(WritableMap result) {
    try {
      YCBTClient.healthHistoryData(
          1284,
          new BleDataResponse() {
            @Override
            public void onDataResponse(int code, float ratio, HashMap response) {
              mainHandler.post(() -> {
                int nightCount = 0;
                try {
                  if (response != null) {
                    Object data = response.get("data");
                    Log.i(TAG, "syncSleep callback code=" + code + " ratio=" + ratio
                        + " keys=" + response.keySet()
                        + " dataType=" + (data != null ? data.getClass().getSimpleName() : "null"));
                    if (data instanceof List<?>) {
                      List<?> nights = (List<?>) data;
                      nightCount = nights.size();
                      Log.i(TAG, "syncSleep nights=" + nightCount);
                      WritableArray sleepHistory = Arguments.createArray();
                      WritableMap bestNight = null;
                      // The night with the largest sort key wins, and ties go to the later entry
                      // because of >=.
                      long bestSortKey = Long.MIN_VALUE;
                      for (int i = 0; i < nights.size(); i++) {
                        Object item = nights.get(i);
                        if (!(item instanceof Map)) {
                          continue;
                        }
                        Map<?, ?> nightMap = (Map<?, ?>) item;
                        WritableMap parsed = parseNightSleep(nightMap);
                        long sortKey = nightSortKey(nightMap);
                        Log.i(TAG, "syncSleep night[" + i + "]"
                            + " key=" + sortKey
                            + " total=" + (parsed != null ? parsed.getInt("totalMinutes") : 0)
                            + " startTime=" + nightMap.get("startTime")
                            + " endTime=" + nightMap.get("endTime"));
                        if (parsed == null) {
                          continue;
                        }
                        // Each parsed night goes in as a copy, because bestNight is merged into
                        // result later.
                        sleepHistory.pushMap(copySleepResult(parsed));
                        if (sortKey >= bestSortKey) {
                          bestSortKey = sortKey;
                          bestNight = parsed;
                        }
                      }
                      if (sleepHistory.size() > 0) {
                        result.putArray("sleepHistory", sleepHistory);
                      }
                      if (bestNight != null) {
                        Log.i(TAG, "syncSleep picked latest endTime=" + bestSortKey
                            + " totalMinutes=" + bestNight.getInt("totalMinutes"));
                        mergeSleepMap(result, bestNight);
                      } else if (!nights.isEmpty()) {
                        Log.w(TAG, "syncSleep no parseable nights in list size=" + nightCount);
                      }
                    }
                  } else {
                    Log.w(TAG, "syncSleep callback code=" + code
                        + " hashMap=null (band returned empty 0504 payload, no sleep records on device)");
                  }
                  // Logging only; the retry decision below recomputes the same empty test.
                  if (nightCount == 0 || result.getInt("totalMinutes") <= 0) {
                    Log.w(TAG, "syncSleep empty result code=" + code
                        + " nights=" + nightCount);
                  }
                } catch (Exception e) {
                  Log.e(TAG, "syncSleep callback", e);
                }
                boolean empty = nightCount == 0 || result.getInt("totalMinutes") <= 0;
                // An empty code-0 reply first tries one reconnect. A non-zero code goes straight
                // to finishSleepSync.
                if (empty && code == 0
                    && sleepReconnectRetryCount < 1
                    && sleepPromise != null) {
                  tryReconnectThenSleep(result);
                  return;
                }
                // After the reconnect has been used, one more read is tried 1.2 s later if the
                // link is still ready.
                if (empty && code == 0
                    && sleepEmptyRetryCount < SLEEP_EMPTY_MAX_RETRIES
                    && sleepPromise != null
                    && isLinkReady()) {
                  sleepEmptyRetryCount++;
                  Log.w(TAG, "syncSleep empty, retry " + sleepEmptyRetryCount
                      + "/" + SLEEP_EMPTY_MAX_RETRIES);
                  mainHandler.postDelayed(() -> {
                    if (sleepPromise == null || !isLinkReady()) {
                      return;
                    }
                    // The full isBleBusy cannot be used here, because sleepPromise is still set,
                    // so only refresh and measure are checked.
                    if (refreshPromise != null || measurePromise != null) {
                      Log.d(TAG, "syncSleep retry deferred: BLE busy");
                      mainHandler.postDelayed(() -> requestSleepHistory(result), 800L);
                      return;
                    }
                    requestSleepHistory(result);
                  }, 1_200L);
                  return;
                }
                finishSleepSync(result);
              });
            }
          });
    } catch (Exception e) {
      Log.e(TAG, "syncSleep request failed", e);
      finishSleepSync(result);
    }
  }

  /**
   * Counters and sleepPromise are cleared before the resume, so isBleBusy no longer sees this
   * sync. onSleepData is emitted only for a positive total, and the promise always resolves.
   */
  private void finishSleepSync(WritableMap result) {
    sleepEmptyRetryCount = 0;
    sleepAuthRetryCount = 0;
    sleepReconnectRetryCount = 0;
    Promise promise = sleepPromise;
    sleepPromise = null;
    clearSleepTimeout();
    resumeStepPollingAfterSleepSync();
    if (promise == null) {
      return;
    }
    if (result.hasKey("totalMinutes") && result.getInt("totalMinutes") > 0) {
      Log.i(TAG, "syncSleep success totalMinutes=" + result.getInt("totalMinutes"));
      emitEvent("onSleepData", copySleepResult(result));
    }
    promise.resolve(result);
  }

  private void clearHistorySyncTimeout() {
    if (historySyncTimeoutRunnable != null) {
      mainHandler.removeCallbacks(historySyncTimeoutRunnable);
      historySyncTimeoutRunnable = null;
    }
  }

  private void clearEcgStartTimeout() {
    if (ecgStartTimeoutRunnable != null) {
      mainHandler.removeCallbacks(ecgStartTimeoutRunnable);
      ecgStartTimeoutRunnable = null;
    }
  }

  private void clearEcgStopTimeout() {
    if (ecgStopTimeoutRunnable != null) {
      mainHandler.removeCallbacks(ecgStopTimeoutRunnable);
      ecgStopTimeoutRunnable = null;
    }
  }

  private void clearEcgListTimeout() {
    if (ecgListTimeoutRunnable != null) {
      mainHandler.removeCallbacks(ecgListTimeoutRunnable);
      ecgListTimeoutRunnable = null;
    }
  }

  /**
   * Each entry is one SDK flag or an OR of several. hrv and heartMonitor are also true whenever
   * heart rate is supported.
   */
  private HashMap<String, Object> buildDeviceCapabilitiesHash() {
    HashMap<String, Object> caps = new HashMap<>();
    caps.put("steps", YCBTClient.isSupportFunction("isHasStepCount"));
    caps.put("sleep", YCBTClient.isSupportFunction("isHasSleep"));
    caps.put("heartRate", YCBTClient.isSupportFunction("isHasHeartRate"));
    caps.put("bloodPressure", YCBTClient.isSupportFunction("isHasBlood"));
    caps.put("spo2", YCBTClient.isSupportFunction("isHasBloodOxygen"));
    caps.put("temperature", YCBTClient.isSupportFunction("isHasTemp"));
    caps.put(
        "hrv",
        YCBTClient.isSupportFunction("IS_HAS_MF_HRV")
            || YCBTClient.isSupportFunction("isHasHeartRate"));
    caps.put("stress", YCBTClient.isSupportFunction("isHasPressure"));
    caps.put(
        "ecg",
        YCBTClient.isSupportFunction("IS_HAS_MF_ECG")
            || YCBTClient.isSupportFunction("isHasEcgRealUpload")
            || YCBTClient.isSupportFunction("isHasEcgHistoryUpload"));
    caps.put(
        "respiratoryRate",
        YCBTClient.isSupportFunction("isHasRespiratoryRate"));
    caps.put(
        "bloodSugar",
        YCBTClient.isSupportFunction("isHasBloodSugar")
            || YCBTClient.isSupportFunction("IS_HAS_PRECISION_BLOOD_GLUCOSE"));
    caps.put(
        "uricAcid",
        YCBTClient.isSupportFunction("isHasUricAcidMeasurement")
            || YCBTClient.isSupportFunction("IS_HAS_PRECISION_URIC_ACID"));
    caps.put(
        "bloodFat",
        YCBTClient.isSupportFunction("isHasImpreciseBloodFat")
            || YCBTClient.isSupportFunction("IS_HAS_PRECISION_LIPIDS"));
    caps.put(
        "bloodKetone",
        YCBTClient.isSupportFunction("IS_HAS_PRECISION_BLOOD_KETONE"));
    caps.put(
        "workoutHistory",
        YCBTClient.isSupportFunction("IS_HAS_LOCAL_SPORT_DATA"));
    caps.put("physiotherapy", YCBTClient.isSupportFunction("isHasPhysiotherapy"));
    caps.put("realExercise", YCBTClient.isSupportFunction("isHasRealExerciseData"));
    caps.put("ota", YCBTClient.isSupportFunction("isHasFirmwareUpdate"));
    caps.put("heartMonitor", YCBTClient.isSupportFunction("isHasHeartRate"));
    caps.put("findDevice", YCBTClient.isSupportFunction("isHasFindDevice"));
    return caps;
  }

  private WritableMap buildDeviceCapabilitiesMap() {
    return Arguments.makeNativeMap(buildDeviceCapabilitiesHash());
  }

  private List<HealthWearVendorSync.SyncEntry> buildVendorSyncTypes() {
    return HealthWearVendorSync.buildSyncQueue();
  }

  /**
   * After a failed sync it only calls resetQueue and finishes. Otherwise it deletes each deletable
   * type and finishes when the countdown reaches zero; a type with no delete mapping counts down
   * at once.
   */
  private void deleteVendorSyncedHistory(HealthWearHistoryParser.Builder builder) {
    if (builder.syncFailed) {
      try {
        YCBTClient.resetQueue();
        Log.w(TAG, "syncAllHealthData failed, resetQueue");
      } catch (Exception e) {
        Log.w(TAG, "resetQueue", e);
      }
      finishHistorySync(builder);
      return;
    }
    if (builder.deletableSyncTypes.isEmpty()) {
      finishHistorySync(builder);
      return;
    }
    // The countdown starts at the number of deletable types. Each callback, skip or exception
    // lowers it by one.
    final int[] remaining = {builder.deletableSyncTypes.size()};
    Runnable tryFinish = () -> {
      remaining[0]--;
      if (remaining[0] <= 0) {
        finishHistorySync(builder);
      }
    };
    for (Integer syncType : builder.deletableSyncTypes) {
      Integer deleteType = HealthWearVendorSync.deleteTypeForSyncType(syncType);
      if (deleteType == null) {
        tryFinish.run();
        continue;
      }
      try {
        // 3445 is the customize (physio) data type, deleted through deleteCustomizeData.
        if (deleteType == 3445) {
          YCBTClient.deleteCustomizeData(
              2,
              2,
              new BleDataResponse() {
                @Override
                public void onDataResponse(int code, float ratio, HashMap response) {
                  mainHandler.post(() -> {
                    Log.i(TAG, "deleteCustomizeData physio code=" + code);
                    tryFinish.run();
                  });
                }
              });
          continue;
        }
        YCBTClient.deleteHealthHistoryData(
            deleteType,
            new BleDataResponse() {
              @Override
              public void onDataResponse(int code, float ratio, HashMap response) {
                mainHandler.post(() -> {
                  Log.i(TAG, "deleteHealthHistoryData type=" + deleteType + " code=" + code);
                  tryFinish.run();
                });
              }
            });
      } catch (Exception e) {
        Log.w(TAG, "delete synced history type=" + syncType, e);
        tryFinish.run();
      }
    }
  }

  /**
   * Sends only positive values. Battery and charging come from the caches, not from values.
   */
  private void emitExtendedVitals(HashMap<String, Object> values) {
    WritableMap params = Arguments.createMap();
    if (cachedBattery > 0) {
      params.putInt("battery", cachedBattery);
    }
    params.putBoolean("charging", cachedCharging);
    putIntIfPositive(params, values, "heartRate");
    putIntIfPositive(params, values, "spo2");
    putIntIfPositive(params, values, "hrv");
    putIntIfPositive(params, values, "steps");
    putDoubleIfPositive(params, values, "temperature");
    putDoubleIfPositive(params, values, "stress");
    putIntIfPositive(params, values, "sbp");
    putIntIfPositive(params, values, "dbp");
    putIntIfPositive(params, values, "respiratoryRate");
    putDoubleIfPositive(params, values, "bloodSugar");
    putDoubleIfPositive(params, values, "uricAcid");
    putDoubleIfPositive(params, values, "cholesterol");
    if (!TextUtils.isEmpty(connectedMac)) {
      params.putString("mac", connectedMac);
    }
    emitEvent("onVitalsUpdate", params);
  }

  private static void putIntIfPositive(WritableMap params, HashMap<String, Object> values, String key) {
    Object v = values.get(key);
    if (v instanceof Number && ((Number) v).intValue() > 0) {
      params.putInt(key, ((Number) v).intValue());
    }
  }

  private static void putDoubleIfPositive(WritableMap params, HashMap<String, Object> values, String key) {
    Object v = values.get(key);
    if (v instanceof Number && ((Number) v).doubleValue() > 0) {
      params.putDouble(key, ((Number) v).doubleValue());
    }
  }

  private WritableMap copyWritableMap(HashMap<String, Object> values) {
    return Arguments.makeNativeMap(new HashMap<>(values));
  }

  /**
   * Runs once per sync. The promise field is cleared before the work, and the finally block drops
   * the guard and resumes polling.
   */
  private void finishHistorySync(HealthWearHistoryParser.Builder builder) {
    if (historySyncFinishing || historySyncPromise == null) {
      Log.d(TAG, "skip duplicate finishHistorySync");
      return;
    }
    historySyncFinishing = true;
    clearHistorySyncTimeout();
    historySyncPendingCount = 0;
    int completedCount = historySyncCompletedTypes.size();
    historySyncCompletedTypes.clear();
    Promise promise = historySyncPromise;
    historySyncPromise = null;
    if (promise == null) {
      historySyncFinishing = false;
      resumeStepPollingAfterSleepSync();
      return;
    }
    try {
      emitExtendedVitals(builder.latest);
      HashMap<String, Object> root =
          builder.exportRoot(cachedBattery, cachedCharging, cachedSteps);

      // onSleepData is emitted only when the exported root has a positive sleep total.
      Object totalMinutes = root.get("totalMinutes");
      if (totalMinutes instanceof Number && ((Number) totalMinutes).intValue() > 0) {
        WritableMap sleep = Arguments.createMap();
        sleep.putInt("totalMinutes", ((Number) totalMinutes).intValue());
        copySleepField(root, sleep, "deepMinutes");
        copySleepField(root, sleep, "lightMinutes");
        copySleepField(root, sleep, "remMinutes");
        copySleepField(root, sleep, "awakeMinutes");
        copySleepFieldDouble(root, sleep, "startTimeMs");
        copySleepFieldDouble(root, sleep, "endTimeMs");
        emitEvent("onSleepData", sleep);
      }

      // Separate maps are built for the event and the promise, so neither hands the same native
      // map to the bridge twice.
      WritableMap emitMap = copyWritableMap(root);
      WritableMap resolveMap = copyWritableMap(root);
      emitEvent("onHealthHistorySync", emitMap);
      Log.i(TAG, "syncAllHealthData complete completedTypes=" + completedCount);
      promise.resolve(resolveMap);
    } catch (Exception e) {
      Log.e(TAG, "finishHistorySync failed", e);
      if (promise != null) {
        promise.reject("SYNC_FAILED", e.getMessage(), e);
      }
    } finally {
      historySyncFinishing = false;
      resumeStepPollingAfterSleepSync();
    }
  }

  private static void copySleepField(
      HashMap<String, Object> root, WritableMap target, String key) {
    Object value = root.get(key);
    if (value instanceof Number) {
      target.putInt(key, ((Number) value).intValue());
    }
  }

  private static void copySleepFieldDouble(
      HashMap<String, Object> root, WritableMap target, String key) {
    Object value = root.get(key);
    if (value instanceof Number) {
      target.putDouble(key, ((Number) value).doubleValue());
    }
  }

  /**
   * Drops callbacks from an older session or after the promise is gone, and ignores repeats of a
   * type. When every sent type has answered, it moves on to deletion.
   */
  private void onHistoryTypeComplete(
      int dataType,
      int code,
      HashMap response,
      HealthWearHistoryParser.Builder builder,
      int sessionId) {
    if (sessionId != historySyncSessionId || historySyncPromise == null) {
      Log.d(TAG, "ignore stale history callback type=" + dataType);
      return;
    }
    if (historySyncCompletedTypes.contains(dataType)) {
      Log.d(TAG, "ignore duplicate history callback type=" + dataType + " code=" + code);
      return;
    }
    historySyncCompletedTypes.add(dataType);
    HealthWearHistoryParser.mergeHistoryResponse(dataType, code, response, builder);
    Log.i(
        TAG,
        "history sync type=" + dataType
            + " code=" + code
            + " completed=" + historySyncCompletedTypes.size()
            + "/" + historySyncPendingCount);
    if (historySyncPendingCount > 0
        && historySyncCompletedTypes.size() >= historySyncPendingCount) {
      deleteVendorSyncedHistory(builder);
    }
  }

  private void requestVendorHistorySync() {
    List<HealthWearVendorSync.SyncEntry> types = buildVendorSyncTypes();
    HealthWearHistoryParser.Builder builder = new HealthWearHistoryParser.Builder();
    builder.bundle.put("capabilities", buildDeviceCapabilitiesHash());
    historySyncCompletedTypes.clear();
    // Incrementing before sending means callbacks from a timed-out run carry an older id.
    final int sessionId = ++historySyncSessionId;
    if (types.isEmpty()) {
      finishHistorySync(builder);
      return;
    }
    // The pending count is set before sending, so a request that fails immediately cannot reach
    // the completion threshold too soon.
    historySyncPendingCount = types.size();
    for (HealthWearVendorSync.SyncEntry entry : types) {
      final int dataType = entry.dataType;
      final boolean customize = entry.customize;
      try {
        BleDataResponse cb =
            new BleDataResponse() {
              @Override
              public void onDataResponse(int code, float ratio, HashMap response) {
                mainHandler.post(
                    () -> onHistoryTypeComplete(dataType, code, response, builder, sessionId));
              }
            };
        // Customize entries use startCustomizeDataSync; all others use healthHistoryData with
        // their data type.
        if (customize) {
          YCBTClient.startCustomizeDataSync(2, cb);
        } else {
          YCBTClient.healthHistoryData(dataType, cb);
        }
      } catch (Exception e) {
        Log.e(TAG, "history sync request type=" + dataType, e);
        // A request that throws counts as answered with code -1, so the countdown still completes.
        onHistoryTypeComplete(dataType, -1, null, builder, sessionId);
      }
    }
  }

  @ReactMethod
  public void getDeviceCapabilities(Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        promise.resolve(buildDeviceCapabilitiesMap());
      } catch (Exception e) {
        promise.reject("CAPS_FAILED", e.getMessage(), e);
      }
    });
  }

  /**
   * Claims historySyncPromise before the async chain, so isBleBusy blocks other jobs during the
   * upload shutdown and auth steps.
   */
  @ReactMethod
  public void syncAllHealthData(Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        if (!isLinkReady()) {
          promise.reject("NOT_CONNECTED", "设备未连接");
          return;
        }
        if (isBleBusy()) {
          promise.reject("BUSY", "其他数据同步进行中");
          return;
        }
        historySyncPromise = promise;
        stopStepPolling();
        disableRealSportUpload(() -> ensureJieLiAuth(() -> {
          clearHistorySyncTimeout();
          // The 120 s timeout is armed only after auth and resolves with an empty map. Later
          // callbacks are then ignored because the promise is gone.
          historySyncTimeoutRunnable = () -> {
            Log.w(TAG, "syncAllHealthData timeout");
            if (!historySyncFinishing && historySyncPromise != null) {
              Promise p = historySyncPromise;
              historySyncPromise = null;
              resumeStepPollingAfterSleepSync();
              p.resolve(Arguments.createMap());
            }
          };
          mainHandler.postDelayed(historySyncTimeoutRunnable, HISTORY_SYNC_TIMEOUT_MS);
          requestVendorHistorySync();
        }));
      } catch (Exception e) {
        historySyncPromise = null;
        promise.reject("SYNC_FAILED", e.getMessage(), e);
      }
    });
  }

  // --- ECG (心电图) ---

  private void resumeAfterEcgSession() {
    if (!isLinkReady()) {
      return;
    }
    if (!realSportArmed) {
      armRealStepMonitoring();
    }
    startStepPolling();
    Log.i(TAG, "ECG session ended, step polling resumed");
  }

  /**
   * Resolves the start promise on code 0 and leaves the session active until stopEcg. A non-zero
   * code ends the session and rejects.
   */
  private void launchEcgBleTest() {
    try {
      AITools.getInstance().init();
    } catch (Exception e) {
      Log.w(TAG, "AITools.init before ECG", e);
    }
    clearEcgDedicatedRealDataCallback();
    resetEcgWaveDedupe();
    YCBTClient.appEcgTestStart(new BleDataResponse() {
      @Override
      public void onDataResponse(int code, float ratio, HashMap response) {
        mainHandler.post(() -> {
          clearEcgStartTimeout();
          Promise p = ecgStartPromise;
          ecgStartPromise = null;
          if (p == null) {
            return;
          }
          Log.d(TAG, "appEcgTestStart code=" + code);
          if (code != 0) {
            ecgSessionActive = false;
            resetEcgWaveDedupe();
            clearEcgDedicatedRealDataCallback();
            resumeAfterEcgSession();
            p.reject("ECG_START_FAILED", "心电图启动失败 code=" + code);
            return;
          }
          p.resolve(null);
        });
      }
    });
  }

  /**
   * Sends the wear side first and launches the test only from its callback, after checking that
   * the start is still wanted.
   */
  private void prepareAndStartEcgTest() {
    YCBTClient.settingHandWear(ecgHandWearSide, new BleDataResponse() {
      @Override
      public void onDataResponse(int code, float ratio, HashMap response) {
        mainHandler.post(() -> {
          Log.d(TAG, "settingHandWear code=" + code + " side=" + ecgHandWearSide);
          // A stop clears the start promise while the session flag waits for the band's stop reply.
          if (!ecgSessionActive || ecgStartPromise == null || !isLinkReady()) {
            return;
          }
          launchEcgBleTest();
        });
      }
    });
  }

  /**
   * The side is stored before the link and busy checks, so a rejected call still changes the side
   * used by the next startEcg.
   */
  @ReactMethod
  public void setEcgHandWear(int side, Promise promise) {
    mainHandler.post(() -> {
      ecgHandWearSide = side == 1 ? 1 : 0;
      if (!isLinkReady()) {
        promise.reject("NOT_CONNECTED", "设备未连接");
        return;
      }
      if (isBleBusy()) {
        promise.reject("BUSY", "设备正在执行其他操作");
        return;
      }
      YCBTClient.settingHandWear(ecgHandWearSide, new BleDataResponse() {
        @Override
        public void onDataResponse(int code, float ratio, HashMap response) {
          mainHandler.post(() -> {
            Log.d(TAG, "setEcgHandWear code=" + code + " side=" + ecgHandWearSide);
            promise.resolve(null);
          });
        }
      });
    });
  }

  @ReactMethod
  public void startEcg(Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        if (!isLinkReady()) {
          promise.reject("NOT_CONNECTED", "设备未连接");
          return;
        }
        // Uses isEcgSessionBlocked; its flags match isBleBusy, so a running session also blocks a
        // second start.
        if (isEcgSessionBlocked()) {
          promise.reject("BUSY", "数据同步中，请稍后再试");
          return;
        }
        // The session flag is set before the async chain, so wave packets that arrive early are
        // already accepted.
        stopStepPolling();
        ecgStartPromise = promise;
        ecgSessionActive = true;
        ecgAccumulatedSamples = 0;
        ecgLastHr = 0;
        ecgLastHrv = 0;
        ecgDisplayState.reset();
        resetEcgWaveDedupe();
        clearEcgDedicatedRealDataCallback();
        try {
          AITools.getInstance().init();
        } catch (Exception e) {
          Log.w(TAG, "AITools init before ECG", e);
        }
        clearEcgStartTimeout();
        ecgStartTimeoutRunnable = () -> {
          ecgStartTimeoutRunnable = null;
          Promise p = ecgStartPromise;
          ecgStartPromise = null;
          ecgSessionActive = false;
          ecgDisplayState.reset();
          resetEcgWaveDedupe();
          clearEcgDedicatedRealDataCallback();
          resumeAfterEcgSession();
          if (p != null) {
            p.reject("ECG_TIMEOUT", "心电图启动超时");
          }
        };
        mainHandler.postDelayed(ecgStartTimeoutRunnable, ECG_TIMEOUT_MS);
        Log.i(TAG, "startEcg session armed, step polling paused");
        disableRealSportUpload(() -> {
          // The link may drop, or stopEcg may end the session, while real sport upload is being
          // disabled.
          if (!isLinkReady() || !ecgSessionActive) {
            Promise p = ecgStartPromise;
            ecgStartPromise = null;
            ecgSessionActive = false;
            clearEcgStartTimeout();
            ecgDisplayState.reset();
            resetEcgWaveDedupe();
            clearEcgDedicatedRealDataCallback();
            resumeAfterEcgSession();
            if (p != null) {
              p.reject("NOT_CONNECTED", "设备已断开");
            }
            return;
          }
          prepareAndStartEcgTest();
        });
      } catch (Exception e) {
        ecgSessionActive = false;
        ecgStartPromise = null;
        clearEcgStartTimeout();
        ecgDisplayState.reset();
        resetEcgWaveDedupe();
        clearEcgDedicatedRealDataCallback();
        resumeAfterEcgSession();
        promise.reject("ECG_START_FAILED", e.getMessage(), e);
      }
    });
  }

  /**
   * Rejects a pending start with ECG_STOPPED, then asks the band to end the test and resolves with
   * the result from HealthWearEcgAiHelper.
   */
  @ReactMethod
  public void stopEcg(Promise promise) {
    mainHandler.post(() -> {
      try {
        if (ecgStopPromise != null) {
          promise.reject("BUSY", "心电图正在停止");
          return;
        }
        if (!ecgSessionActive && ecgStartPromise == null) {
          promise.reject("ECG_NOT_ACTIVE", "心电图尚未开始");
          return;
        }
        clearEcgStartTimeout();
        if (ecgStartPromise != null) {
          Promise p = ecgStartPromise;
          ecgStartPromise = null;
          p.reject("ECG_STOPPED", "心电图已停止");
        }
        ecgStopPromise = promise;
        clearEcgStopTimeout();
        ecgStopTimeoutRunnable = () -> {
          ecgStopTimeoutRunnable = null;
          Promise p = ecgStopPromise;
          ecgStopPromise = null;
          ecgSessionActive = false;
          ecgDisplayState.reset();
          resetEcgWaveDedupe();
          clearEcgDedicatedRealDataCallback();
          resumeAfterEcgSession();
          if (p != null) {
            p.reject("ECG_STOP_TIMEOUT", "停止心电图超时，请确认设备仍已连接");
          }
        };
        mainHandler.postDelayed(ecgStopTimeoutRunnable, ECG_STOP_TIMEOUT_MS);
        YCBTClient.appEcgTestEnd(new BleDataResponse() {
          @Override
          public void onDataResponse(int code, float ratio, HashMap response) {
            mainHandler.post(() -> {
              if (ecgStopPromise == null) {
                return;
              }
              clearEcgStopTimeout();
              ecgSessionActive = false;
              ecgDisplayState.reset();
              resetEcgWaveDedupe();
              clearEcgDedicatedRealDataCallback();
              // Read after the session state is cleared but before the helper runs, so the count
              // covers exactly this session.
              int samples = ecgAccumulatedSamples;
              Log.i(TAG, "appEcgTestEnd code=" + code + " ecgSamples=" + samples);
              if (code != 0) {
                Promise p = ecgStopPromise;
                ecgStopPromise = null;
                resumeAfterEcgSession();
                p.reject("ECG_STOP_FAILED", "心电图停止失败 code=" + code);
                return;
              }
              HealthWearEcgAiHelper.finalizeStopResult(
                  mainHandler,
                  samples,
                  ecgLastHr,
                  ecgLastHrv,
                  finalResult -> {
                    Promise p = ecgStopPromise;
                    ecgStopPromise = null;
                    if (p == null) {
                      return;
                    }
                    // ecgStopPromise stays set until here, so isBleBusy keeps other jobs out until
                    // the stop result is ready.
                    p.resolve(finalResult);
                    resumeAfterEcgSession();
                  });
            });
          }
        });
      } catch (Exception e) {
        clearEcgStopTimeout();
        ecgStopPromise = null;
        ecgSessionActive = false;
        ecgDisplayState.reset();
        resetEcgWaveDedupe();
        clearEcgDedicatedRealDataCallback();
        resumeAfterEcgSession();
        promise.reject("ECG_STOP_FAILED", e.getMessage(), e);
      }
    });
  }

  @SuppressWarnings("unchecked")
  @ReactMethod
  public void listEcgRecords(Promise promise) {
    mainHandler.post(() -> {
      try {
        ensureInitialized();
        if (!isLinkReady()) {
          promise.reject("NOT_CONNECTED", "设备未连接");
          return;
        }
        if (isEcgSessionBlocked()) {
          promise.reject("BUSY", "数据同步中，请稍后再试");
          return;
        }
        ecgListPromise = promise;
        clearEcgListTimeout();
        ecgListTimeoutRunnable = () -> {
          ecgListTimeoutRunnable = null;
          Promise p = ecgListPromise;
          ecgListPromise = null;
          if (p != null) {
            p.reject("ECG_LIST_TIMEOUT", "读取心电图历史超时");
          }
        };
        mainHandler.postDelayed(ecgListTimeoutRunnable, ECG_LIST_TIMEOUT_MS);
        YCBTClient.collectEcgList(new BleDataResponse() {
          @Override
          public void onDataResponse(int code, float ratio, HashMap response) {
            mainHandler.post(() -> {
              Promise p = ecgListPromise;
              ecgListPromise = null;
              if (p == null) {
                return;
              }
              clearEcgListTimeout();
              if (code != 0) {
                p.reject("ECG_LIST_FAILED", "读取心电图历史失败 code=" + code);
                return;
              }
              WritableArray records = Arguments.createArray();
              if (response != null && response.get("data") instanceof List) {
                for (Object item : (List<?>) response.get("data")) {
                  if (!(item instanceof Map)) {
                    continue;
                  }
                  Map<?, ?> map = (Map<?, ?>) item;
                  WritableMap row = Arguments.createMap();
                  if (map.get("collectStartTime") instanceof Number) {
                    row.putDouble(
                        "startTimeMs",
                        ((Number) map.get("collectStartTime")).doubleValue());
                  }
                  if (map.get("collectSendTime") instanceof Number) {
                    row.putDouble(
                        "sendTimeMs",
                        ((Number) map.get("collectSendTime")).doubleValue());
                  }
                  row.putInt("collectSN", safeInt(map.get("collectSN")));
                  row.putInt("collectType", safeInt(map.get("collectType")));
                  records.pushMap(row);
                }
              }
              WritableMap result = Arguments.createMap();
              result.putArray("records", records);
              result.putInt("code", code);
              p.resolve(result);
            });
          }
        });
      } catch (Exception e) {
        clearEcgListTimeout();
        ecgListPromise = null;
        promise.reject("ECG_LIST_FAILED", e.getMessage(), e);
      }
    });
  }

  /**
   * NativeEventEmitter on the JS side calls these two methods. Events are sent through emitEvent
   * regardless, so they keep no state.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(int count) {
  }
}
