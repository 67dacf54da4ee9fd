/*
 * Bridges a Bluetooth ring SDK to React Native. JavaScript calls arrive as @ReactMethod entries
 * that post their work to a main-looper Handler, send a query or command on the current
 * CRPBleConnection, and park the caller's Promise in a per-operation field, usually with a delayed
 * timeout Runnable beside it. SDK listener callbacks later update cached readings, emit device
 * events through RCTDeviceEventEmitter, and settle whichever parked Promise matches, cancelling
 * its timeout. If no answer comes, the timeout resolves with cached or empty data, or rejects.
 * Most operations allow one pending Promise at a time and reject a second caller with BUSY, and
 * connect with its post-connect handshake must succeed before the data, measurement, workout and
 * firmware calls reach the device.
 */
package com.ralrivia.sleep.crp;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.caltenex.ble.CRPBleClient;
import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.conn.bean.CRPActionDetailsInfo;
import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPFirmwareVersionInfo;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo;
import com.caltenex.ble.conn.bean.CRPHistorySleepTimeInfo;
import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPSleepChronotypeInfo;
import com.caltenex.ble.conn.bean.CRPSleepDetailsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.bean.CRPStepsDetailsInfo;
import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.bean.CRPTrainingGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.bean.CRPUserInfo;
import com.caltenex.ble.conn.callback.CRPFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPNewFirmwareVersionCallback;
import com.caltenex.ble.conn.listener.CRPActionDetailsListener;
import com.caltenex.ble.conn.listener.CRPBatteryListener;
import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPBloodPressureChangeListener;
import com.caltenex.ble.conn.listener.CRPGomoreListener;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.listener.CRPHrvChangeListener;
import com.caltenex.ble.conn.listener.CRPOtaListener;
import com.caltenex.ble.conn.listener.CRPSleepChangeListener;
import com.caltenex.ble.conn.listener.CRPStepsChangeListener;
import com.caltenex.ble.conn.listener.CRPStressChangeListener;
import com.caltenex.ble.conn.listener.CRPTempChangeListener;
import com.caltenex.ble.conn.listener.CRPTrainingChangeListener;
import com.caltenex.ble.conn.listener.CRPWearStateChangeListener;
import com.caltenex.ble.conn.type.CRPBloodOxygenType;
import com.caltenex.ble.conn.type.CRPFirmwareCheckType;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPOtaMcu;
import com.caltenex.ble.conn.type.CRPTempType;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.ble.scan.CRPScanRecordParser;
import com.caltenex.ble.scan.bean.CRPScanDevice;
import com.caltenex.ble.scan.bean.CRPScanRecordInfo;
import com.caltenex.ble.scan.callback.CRPScanCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CRP 戒指 SDK 的 React Native 原生桥接：扫描、连接、数据同步、测量、运动与固件升级
 */
public class CRPNativeModule extends ReactContextBaseJavaModule {

    private static final String TAG = "CRPNative";
    private static final String MODULE_NAME = "CRPNativeModule";
    /**
     * The connect promise is rejected with a timeout message if no settling connection state
     * arrives within this many milliseconds after the SDK connection object is created and its
     * listeners are attached.
     */
    private static final long CONNECT_TIMEOUT_MS = 30000L;
    /**
     * Upper bound for refreshBandData; normally the 800 ms settle debounce resolves it sooner, but
     * with no answers at all this is when the cached snapshot is returned.
     */
    private static final long REFRESH_BAND_DATA_TIMEOUT_MS = 25000L;
    /**
     * Shared by the five timing-history fetches and the getGoMoreInfo fallback; when it fires they
     * resolve with empty or partial data instead of rejecting.
     */
    private static final long HISTORY_FETCH_TIMEOUT_MS = 15000L;
    /**
     * Used by queryBattery, syncSteps and every workout query; each of these timeouts resolves
     * with cached or empty data rather than rejecting.
     */
    private static final long SYNC_TIMEOUT_MS = 20000L;
    /** 一次性睡眠同步对账超时 */
    private static final long SLEEP_SYNC_TIMEOUT_MS = 12000L;
    /** 单次实时测量超时 */
    private static final long MEASURE_TIMEOUT_MS = 75000L;
    /** 定时监测默认周期 */
    private static final int TIMING_MONITOR_INTERVAL = 2;

    private final ReactApplicationContext reactContext;
    /**
     * Every React method posts its body here, and all timeouts and staggered SDK queries are
     * delayed posts on the same handler, so those steps run one after another on the main thread.
     * Pending timeouts are cancelled by passing the stored Runnable field to removeCallbacks,
     * which is why each Runnable is kept in a field.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created once on demand by ensureBleClient and kept for the life of the module; disconnect
     * does not release it.
     */
    private CRPBleClient bleClient;
    private CRPBleDevice bleDevice;
    /**
     * Non-null only between a successful bleDevice.connect() in connect and disconnectInternal.
     * Nearly every React method checks it first, and most reject with NOT_CONNECTED when it is
     * null, while a few answer from cached values instead.
     */
    private CRPBleConnection bleConnection;
    /**
     * Trimmed, upper-cased MAC of the current or in-flight target; it is set before the connection
     * exists, cleared to empty on disconnect, used as the key into scanPlatformByMac and attached
     * to emitted events when non-empty.
     */
    private String connectedMac = "";
    private boolean isInit = false;
    private boolean isScanning = false;
    private boolean connectInProgress = false;
    /**
     * Set when the connection listener reports STATE_CONNECTING. A later STATE_DISCONNECTED
     * rejects the connect promise only if this was seen, so a disconnect that arrives before any
     * connecting state leaves the promise to the 30 s timeout.
     */
    private boolean sawConnectingState = false;
    /**
     * Cleared by each startScan and used by emitScanDevice so a MAC is emitted at most once per
     * scan.
     */
    private final Set<String> seenScanAddresses = new HashSet<>();
    /**
     * Platform label per normalized MAC from scan results; startScan does not clear it, so connect
     * can look up the platform of a device seen in an earlier scan.
     */
    private final Map<String, String> scanPlatformByMac = new HashMap<>();

    /**
     * Each pending operation pairs a Promise field with, for most, a timeout Runnable field. The
     * code that settles a promise first copies it to a local and nulls the field, so whichever of
     * the SDK callback or the timeout runs second finds null and does nothing.
     */
    private Promise connectPromise;
    private Promise batteryPromise;
    private Promise stepsPromise;
    private Promise sleepPromise;
    private Runnable connectTimeoutRunnable;
    private Runnable batteryTimeoutRunnable;
    private Runnable stepsTimeoutRunnable;
    private Runnable sleepTimeoutRunnable;
    private Promise hrMeasurePromise;
    private Promise spo2MeasurePromise;
    private Promise stressMeasurePromise;
    private Promise tempMeasurePromise;
    private Promise hrHistoryPromise;
    private Promise spo2HistoryPromise;
    private Promise hrvHistoryPromise;
    private Promise stressHistoryPromise;
    private Promise tempHistoryPromise;
    private Runnable hrHistoryTimeoutRunnable;
    private Runnable spo2HistoryTimeoutRunnable;
    private Runnable hrvHistoryTimeoutRunnable;
    private Runnable stressHistoryTimeoutRunnable;
    private Runnable tempHistoryTimeoutRunnable;
    private Runnable hrMeasureTimeoutRunnable;
    private Runnable spo2MeasureTimeoutRunnable;
    private Runnable stressMeasureTimeoutRunnable;
    private Runnable tempMeasureTimeoutRunnable;
    private Promise goMoreInfoPromise;
    private Promise checkFirmwarePromise;
    private Promise startOtaPromise;
    private Promise supportTrainingPromise;
    private Promise workoutHistoryPromise;
    private Promise workoutDetailPromise;
    private Promise dailyWorkoutPromise;
    private Promise dailyWorkoutDetailPromise;
    private Promise workoutStatePromise;
    private Promise firmwareVersionPromise;
    private Promise refreshBandDataPromise;
    private Runnable refreshBandDataTimeoutRunnable;
    private Runnable refreshBandDataResolveRunnable;
    private Runnable workoutHistoryTimeoutRunnable;
    private Runnable workoutDetailTimeoutRunnable;
    private Runnable dailyWorkoutTimeoutRunnable;
    private Runnable dailyWorkoutDetailTimeoutRunnable;
    private Runnable workoutStateTimeoutRunnable;
    private Runnable startOtaTimeoutRunnable;
    /**
     * Last known readings, with zero meaning unknown. The event and snapshot builders leave out
     * zero values except steps and wearing, and resetCachedVitalsForNewSession zeroes all of these
     * on connect and on disconnect.
     */
    private int cachedBattery = 0;
    private int cachedHeartRate = 0;
    private int cachedSpO2 = 0;
    private int cachedSteps = 0;
    private int cachedHrv = 0;
    private int cachedStress = 0;
    private float cachedTemp = 0f;
    private boolean cachedWearing = false;
    /**
     * True while a one-shot measurement runs. They decide which listener callbacks count as a
     * measurement result, and they stop timing data from overwriting the value being measured.
     */
    private boolean hrMeasureActive = false;
    private boolean spo2MeasureActive = false;
    private boolean stressMeasureActive = false;
    private boolean tempMeasureActive = false;

    /**
     * Profile sent to the ring by buildUserInfo during the handshake and by setUserInfo; these
     * defaults hold until JS sets values, and the values persist across connections.
     */
    private int pendingUserHeight = 170;
    private int pendingUserWeight = 65;
    private int pendingUserAge = 30;
    private int pendingUserGender = 0;
    private int pendingUserStepsLength = 70;
    /**
     * Interval in minutes last reported by the device's interval callbacks, or 30 until a positive
     * value arrives; the history resolvers use it as intervalMinutes when the info object provides
     * none.
     */
    private int lastHrTimingInterval = 30;
    private int lastSpO2TimingInterval = 30;
    private int lastHrvTimingInterval = 30;
    private int lastStressTimingInterval = 30;
    private int lastTempTimingInterval = 30;
    /**
     * Local record of the last enable or disable sent, reported by getTimingMonitorState; nothing
     * here reads the state back from the device.
     */
    private boolean timingHrEnabled = true;
    private boolean timingSpO2Enabled = true;
    private boolean timingHrvEnabled = true;
    private boolean timingStressEnabled = true;
    private boolean timingTempEnabled = true;
    /**
     * Filled by gomoreListener after queryGoMoreInfoAsync and reset by disconnectInternal, so
     * getGoMoreInfo without a connection reports the reset values.
     */
    private boolean gomoreSupported = false;
    private int gomoreType = 0;
    private boolean gomoreKeySaved = false;
    private String gomoreEuid = "";
    /**
     * Empty until a firmware version callback arrives; checkFirmwareUpdate treats empty as unknown
     * and queries the version before checking.
     */
    private String cachedFirmwareVersion = "";
    /**
     * Platform label chosen by updateConnectedOtaMcuFromScan at connect time; resolveOtaMcu falls
     * back to it when startFirmwareUpgrade names no platform.
     */
    private String connectedOtaMcu = "bluetrum";

    /**
     * Debounce Runnable for finishing syncSleep; scheduleSleepSyncComplete replaces it on every
     * call and resolveSleepPromise or resetSleepSyncState removes it.
     */
    private Runnable sleepCompleteRunnable;
    /**
     * Guards startFirmwareUpgrade against a second upgrade; cleared by the three OTA end
     * callbacks, the OTA timeout and abortFirmwareUpgrade.
     */
    private boolean otaInProgress = false;
    private boolean hasNewFirmware = false;
    /**
     * Latest positive realtime heart rate seen during a heart-rate measurement, reset to 0 at its
     * start; the measurement timeout resolves with it instead of rejecting when it is above zero.
     */
    private final AtomicInteger lastRealtimeHeartRate = new AtomicInteger(0);

    /** checkFirmwareUpdate 查到的新固件信息 */
    private CRPFirmwareVersionInfo pendingNewFirmwareInfo;

    /**
     * Night candidates collected during one sleep sync, deduplicated by hasSleepNight; they are
     * emitted as onSleepNightBatch and returned as history when the sync resolves, and stay here
     * until the next sync resets them.
     */
    private final List<WritableMap> pendingSleepNights = new ArrayList<>();
    /**
     * Candidate with the most effective minutes, with a tie going to the later one; used as the
     * fallback summary when no candidate has an end time.
     */
    private CRPSleepInfo bestSleepInfo;
    /**
     * Number of querySleepInfo answers still awaited; the sync debounce only resolves once this
     * and sleepDayQueriesRemaining are both zero.
     */
    private int sleepInfoQueriesPending = 0;
    /**
     * Number of day-level sleep answers still awaited: set to 2 for TODAY and YESTERDAY by
     * beginSleepSyncQueries and counted down by markHistorySleepDayReceived.
     */
    private int sleepDayQueriesRemaining = 0;
    /** 与 querySleepInfo 一一对应的夜晚 sleepDayMs */
    private final Queue<Long> pendingSleepDayMsQueue = new ArrayDeque<>();

    public CRPNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        Log.i(TAG, "CRPNativeModule initialized");
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Drops the event when there is no active React instance, so events emitted before JS has
     * loaded or after teardown are lost rather than queued.
     */
    private void emitEvent(String eventName, WritableMap params) {
        if (reactContext.hasActiveReactInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Creates the SDK client once with the application context; init, startScan and connect all
     * call this, so any of them can be the first call.
     */
    private void ensureBleClient() {
        if (bleClient == null) {
            bleClient = CRPBleClient.create(reactContext.getApplicationContext());
        }
    }

    /**
     * The mac and error keys are left out when null; disconnect passes a null mac, while the
     * connection listener passes connectedMac.
     */
    private void emitConnectionState(boolean connected, String mac, String error) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("connected", connected);
        if (mac != null) {
            map.putString("mac", mac);
        }
        if (error != null) {
            map.putString("error", error);
        }
        emitEvent("onConnectionStateChange", map);
    }

    /**
     * Clears only heart rate, SpO2 and the four measure-active flags; HRV, stress, temperature,
     * battery, steps and wearing survive, which is why STATE_CONNECTED uses this while connect and
     * disconnect use the fuller reset below. Pending measurement promises and their timeouts are
     * not touched here, so those timeouts still settle them.
     */
    private void clearMeasurementCache() {
        cachedHeartRate = 0;
        cachedSpO2 = 0;
        hrMeasureActive = false;
        spo2MeasureActive = false;
        stressMeasureActive = false;
        tempMeasureActive = false;
    }

    private void resetCachedVitalsForNewSession() {
        clearMeasurementCache();
        cachedBattery = 0;
        cachedSteps = 0;
        cachedHrv = 0;
        cachedStress = 0;
        cachedTemp = 0f;
        cachedWearing = false;
    }

    /**
     * Sends only the positive cached readings plus measured=true, so JS can tell a one-shot
     * measurement result from the fromMonitor=true updates of emitBackgroundVitalsUpdate, since
     * both use the same onVitalsUpdate event name.
     */
    private void emitMeasureVitalsUpdate() {
        WritableMap map = Arguments.createMap();
        if (cachedHeartRate > 0) {
            map.putInt("heartRate", cachedHeartRate);
        }
        if (cachedSpO2 > 0) {
            map.putInt("spo2", cachedSpO2);
        }
        if (cachedHrv > 0) {
            map.putInt("hrv", cachedHrv);
        }
        if (cachedStress > 0) {
            map.putInt("stress", cachedStress);
        }
        if (cachedTemp > 0) {
            map.putDouble("temperature", cachedTemp);
        }
        if (connectedMac != null && !connectedMac.isEmpty()) {
            map.putString("mac", connectedMac);
        }
        map.putBoolean("measured", true);
        emitEvent("onVitalsUpdate", map);
    }

    /**
     * charging is always reported false, and battery is left out while the cache is zero, so a
     * reading of 0 looks the same to JS as no reading.
     */
    private void emitBatteryUpdate() {
        WritableMap map = Arguments.createMap();
        if (cachedBattery > 0) {
            map.putInt("battery", cachedBattery);
        }
        map.putBoolean("charging", false);
        if (connectedMac != null && !connectedMac.isEmpty()) {
            map.putString("mac", connectedMac);
        }
        emitEvent("onVitalsUpdate", map);
    }

    /**
     * Values pass straight through, zeros included, unlike the vitals events that skip unknown
     * readings.
     */
    private void emitStepsUpdate(int steps, int distance, int calories) {
        WritableMap map = Arguments.createMap();
        map.putInt("steps", steps);
        map.putInt("distance", distance);
        map.putInt("calories", calories);
        emitEvent("onStepsUpdate", map);
    }

    /**
     * Builds one night's map: the five minute totals come straight from CRPSleepInfo, while
     * sleepDayMs, startTimeMs and endTimeMs are added only when positive. Explicit start and end
     * times passed in here win, because appendSleepDetailsToMap only fills those keys when they
     * are still absent.
     */
    private WritableMap sleepInfoToMap(CRPSleepInfo sleepInfo, long sleepDayMs, Long startTimeMs, Long endTimeMs) {
        WritableMap map = Arguments.createMap();
        map.putInt("totalMinutes", sleepInfo.getTotalTime());
        map.putInt("deepMinutes", sleepInfo.getDeepTime());
        map.putInt("lightMinutes", sleepInfo.getLightTime());
        map.putInt("remMinutes", sleepInfo.getRemTime());
        map.putInt("awakeMinutes", sleepInfo.getAwakeTime());
        if (sleepDayMs > 0) {
            map.putDouble("sleepDayMs", sleepDayMs);
        }
        if (startTimeMs != null && startTimeMs > 0) {
            map.putDouble("startTimeMs", startTimeMs);
        }
        if (endTimeMs != null && endTimeMs > 0) {
            map.putDouble("endTimeMs", endTimeMs);
        }
        appendSleepDetailsToMap(map, sleepInfo, sleepDayMs);
        return map;
    }

    /** 将任意毫秒时间戳规整到当地日 00:00:00.000 */
    private static long normalizeSleepDayMs(long timeMs) {
        // Zero or negative input returns 0, the unknown-day marker that rememberSleepNight
        // replaces with today; Calendar.getInstance uses the default time zone, so the key is
        // local midnight.
        if (timeMs <= 0) {
            return 0L;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMs);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Converts a minute offset from the sleep day's local midnight into epoch milliseconds: minute
     * 1410 on a given day gives 23:30 that day, and minute 1500 rolls over to 01:00 the next day
     * through Calendar.add. A zero or negative day or minute gives 0, which every caller reads as
     * absent.
     */
    private static long minuteOfDayToEpochMs(long sleepDayMs, int minuteOfDay) {
        if (sleepDayMs <= 0 || minuteOfDay <= 0) {
            return 0L;
        }
        if (minuteOfDay > 86400) {
            return minuteOfDay;
        }
        // The day is set to midnight again, so a sleepDayMs that is not exactly midnight still
        // yields wall times on that calendar day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(sleepDayMs);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, minuteOfDay);
        return cal.getTimeInMillis();
    }

    /**
     * Turns each SDK detail segment into a {status, timestamp} entry in sleepStages, where status
     * is the raw segment type and timestamp is its start converted by minuteOfDayToEpochMs; with
     * no sleep day both conversions give 0 and no timestamps are written. The night's start and
     * end are taken from the first segment's start and the last segment's end.
     */
    private void appendSleepDetailsToMap(WritableMap map, CRPSleepInfo sleepInfo, long sleepDayMs) {
        List<CRPSleepInfo.DetailBean> details = sleepInfo.getDetails();
        if (details == null || details.isEmpty()) {
            return;
        }
        WritableArray stages = Arguments.createArray();
        for (CRPSleepInfo.DetailBean bean : details) {
            WritableMap stageMap = Arguments.createMap();
            stageMap.putInt("status", bean.getType());
            long segStartMs = minuteOfDayToEpochMs(sleepDayMs, bean.getStartTime());
            if (segStartMs > 0) {
                stageMap.putDouble("timestamp", segStartMs);
            }
            stages.pushMap(stageMap);
        }
        map.putArray("sleepStages", stages);
        CRPSleepInfo.DetailBean first = details.get(0);
        CRPSleepInfo.DetailBean last = details.get(details.size() - 1);
        long startMs = minuteOfDayToEpochMs(sleepDayMs, first.getStartTime());
        long endMs = minuteOfDayToEpochMs(sleepDayMs, last.getEndTime());
        // An end earlier than the start means the night crossed midnight, so a day is added: start
        // minute 1380 (23:00) and end minute 420 (07:00) give an end 8 hours after the start
        // instead of 16 hours before it.
        if (endMs > 0 && startMs > 0 && endMs < startMs) {
            endMs += 24L * 60L * 60_000L;
        }
        // Only fills keys not already set from explicit times in sleepInfoToMap.
        if (startMs > 0 && !map.hasKey("startTimeMs")) {
            map.putDouble("startTimeMs", startMs);
        }
        if (endMs > 0 && !map.hasKey("endTimeMs")) {
            map.putDouble("endTimeMs", endMs);
        }
    }

    /**
     * Rebuilds a night map key by key, with each stage copied the same way, so the maps stored in
     * pendingSleepNights are never pushed into an outgoing array themselves and the same night can
     * go into both the batch event and the promise result. Null stages are skipped, and an empty
     * stage array leaves sleepStages out of the copy.
     */
    private WritableMap copySleepNightMap(WritableMap src) {
        WritableMap copy = Arguments.createMap();
        if (src.hasKey("totalMinutes")) {
            copy.putInt("totalMinutes", src.getInt("totalMinutes"));
        }
        if (src.hasKey("deepMinutes")) {
            copy.putInt("deepMinutes", src.getInt("deepMinutes"));
        }
        if (src.hasKey("lightMinutes")) {
            copy.putInt("lightMinutes", src.getInt("lightMinutes"));
        }
        if (src.hasKey("remMinutes")) {
            copy.putInt("remMinutes", src.getInt("remMinutes"));
        }
        if (src.hasKey("awakeMinutes")) {
            copy.putInt("awakeMinutes", src.getInt("awakeMinutes"));
        }
        if (src.hasKey("sleepDayMs")) {
            copy.putDouble("sleepDayMs", src.getDouble("sleepDayMs"));
        }
        if (src.hasKey("startTimeMs")) {
            copy.putDouble("startTimeMs", src.getDouble("startTimeMs"));
        }
        if (src.hasKey("endTimeMs")) {
            copy.putDouble("endTimeMs", src.getDouble("endTimeMs"));
        }
        if (src.hasKey("sleepStages")) {
            ReadableArray stages = src.getArray("sleepStages");
            if (stages != null && stages.size() > 0) {
                WritableArray stagesCopy = Arguments.createArray();
                for (int i = 0; i < stages.size(); i++) {
                    ReadableMap stage = stages.getMap(i);
                    if (stage == null) {
                        continue;
                    }
                    WritableMap stageMap = Arguments.createMap();
                    if (stage.hasKey("status")) {
                        stageMap.putInt("status", stage.getInt("status"));
                    }
                    if (stage.hasKey("timestamp")) {
                        stageMap.putDouble("timestamp", stage.getDouble("timestamp"));
                    }
                    stagesCopy.pushMap(stageMap);
                }
                copy.putArray("sleepStages", stagesCopy);
            }
        }
        return copy;
    }

    /**
     * Counts down one answered querySleepInfo, never below zero so extra callbacks cannot make the
     * count negative, then re-arms the completion debounce.
     */
    private void markSleepInfoReceived() {
        if (sleepInfoQueriesPending > 0) {
            sleepInfoQueriesPending--;
        }
        scheduleSleepSyncComplete();
    }

    /** 天级查询完成后等待 onSleepInfo 对账，再 resolve */
    private void scheduleSleepSyncComplete() {
        if (sleepPromise == null) {
            return;
        }
        // Each call restarts a 400 ms debounce, so the sync resolves only once callbacks have been
        // quiet for that long.
        if (sleepCompleteRunnable != null) {
            mainHandler.removeCallbacks(sleepCompleteRunnable);
        }
        sleepCompleteRunnable = () -> {
            sleepCompleteRunnable = null;
            if (sleepPromise == null) {
                return;
            }
            // Both counters must be zero. If not, the runnable just ends, and a later callback has
            // to schedule it again, leaving the 12 s sleepTimeoutRunnable as the backstop.
            if (sleepDayQueriesRemaining > 0 || sleepInfoQueriesPending > 0) {
                return;
            }
            Log.i(TAG, "sleep sync: day queries done, pending="
                    + pendingSleepNights.size());
            resolveSleepPromise(bestSleepInfo);
        };
        mainHandler.postDelayed(sleepCompleteRunnable, 400L);
    }

    /** 取汇总时长与各分段时长中的最大值 */
    private int effectiveSleepMinutes(CRPSleepInfo sleepInfo) {
        if (sleepInfo == null) {
            return 0;
        }
        int minutes = sleepInfo.getTotalTime();
        List<CRPSleepInfo.DetailBean> details = sleepInfo.getDetails();
        if (details != null) {
            for (CRPSleepInfo.DetailBean detail : details) {
                if (detail == null) {
                    continue;
                }
                // A segment without its own total contributes end minus start when the end is
                // later, for example minutes 60 to 150 count as 90; a segment whose end is not
                // after its start contributes nothing.
                if (detail.getTotalTime() > 0) {
                    minutes = Math.max(minutes, detail.getTotalTime());
                } else if (detail.getEndTime() > detail.getStartTime()) {
                    minutes = Math.max(minutes, detail.getEndTime() - detail.getStartTime());
                }
            }
        }
        return minutes;
    }

    /** 从 SDK details 提取当晚就寝/起床 wall time（sleepDayMs 为业务日 00:00） */
    private long[] extractSleepTimesFromInfo(CRPSleepInfo sleepInfo, long sleepDayMs) {
        // Returns {0, 0} when there are no details, and either slot stays 0 when its minute
        // converts to 0; the midnight wrap below matches the one in appendSleepDetailsToMap.
        long[] times = new long[]{0, 0}; // [startMs, endMs]
        List<CRPSleepInfo.DetailBean> details = sleepInfo != null ? sleepInfo.getDetails() : null;
        if (details == null || details.isEmpty()) {
            return times;
        }
        CRPSleepInfo.DetailBean first = details.get(0);
        CRPSleepInfo.DetailBean last = details.get(details.size() - 1);
        long startMs = minuteOfDayToEpochMs(sleepDayMs, first.getStartTime());
        long endMs = minuteOfDayToEpochMs(sleepDayMs, last.getEndTime());
        if (endMs > 0 && startMs > 0 && endMs < startMs) {
            endMs += 24L * 60L * 60_000L;
        }
        times[0] = startMs;
        times[1] = endMs;
        return times;
    }

    /** 记录一次历史睡眠日查询已完成（onHistorySleepChange，与是否入候选无关） */
    private void markHistorySleepDayReceived(CRPHistoryDay historyDay) {
        // Only TODAY and YESTERDAY count, because beginSleepSyncQueries issues exactly those two
        // queries; answers for any other day leave the counter alone.
        if (historyDay != CRPHistoryDay.TODAY && historyDay != CRPHistoryDay.YESTERDAY) {
            return;
        }
        if (sleepDayQueriesRemaining > 0) {
            sleepDayQueriesRemaining--;
        }
    }

    private void emitSleepData(CRPSleepInfo sleepInfo) {
        // Passes sleepDayMs 0 and no explicit times, so the onSleepData map has no sleepDayMs, no
        // startTimeMs or endTimeMs and no stage timestamps, only totals and raw stage types.
        emitEvent("onSleepData", sleepInfoToMap(sleepInfo, 0, null, null));
    }

    /**
     * Returns today's local midnight minus historyDay.getValue() days, with negative values
     * treated as 0; a value of 1 gives the midnight one day earlier.
     */
    private long historyDayToMidnightMs(CRPHistoryDay historyDay) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int dayOffset = Math.max(0, historyDay.getValue());
        cal.add(Calendar.DAY_OF_MONTH, -dayOffset);
        return cal.getTimeInMillis();
    }

    /**
     * Two nights count as the same when their sleepDayMs differ by less than 1 ms and their totals
     * are equal; a night on the same day with a different total is kept as a separate candidate.
     */
    private boolean hasSleepNight(WritableMap map) {
        double sleepDayMs = map.hasKey("sleepDayMs") ? map.getDouble("sleepDayMs") : 0;
        int total = map.getInt("totalMinutes");
        for (WritableMap night : pendingSleepNights) {
            double otherDay = night.hasKey("sleepDayMs") ? night.getDouble("sleepDayMs") : 0;
            if (Math.abs(otherDay - sleepDayMs) < 1 && night.getInt("totalMinutes") == total) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters and stores one night candidate. It drops infos with no effective minutes or with
     * more than 720 minutes (12 hours), defaults an unknown day to today, fills missing start and
     * end times from the detail segments, keeps only today's or yesterday's day keys, skips
     * duplicates, and then updates bestSleepInfo.
     */
    private void rememberSleepNight(CRPSleepInfo sleepInfo, long sleepDayMs, Long startTimeMs, Long endTimeMs) {
        if (sleepInfo == null) {
            return;
        }
        int totalForFilter = effectiveSleepMinutes(sleepInfo);
        if (totalForFilter <= 0) {
            return;
        }
        if (sleepDayMs <= 0) {
            sleepDayMs = normalizeSleepDayMs(System.currentTimeMillis());
        }
        // Times supplied by the caller win; only the missing ones are taken from the detail
        // segments.
        if ((startTimeMs == null || endTimeMs == null) && totalForFilter > 0) {
            long[] sleepTimes = extractSleepTimesFromInfo(sleepInfo, sleepDayMs);
            if (startTimeMs == null && sleepTimes[0] > 0) {
                startTimeMs = sleepTimes[0];
            }
            if (endTimeMs == null && sleepTimes[1] > 0) {
                endTimeMs = sleepTimes[1];
            }
        }
        Log.i(TAG, "sleep candidate: total=" + totalForFilter
                + ", sleepDayMs=" + sleepDayMs
                + ", startTimeMs=" + startTimeMs
                + ", endTimeMs=" + endTimeMs);
        if (totalForFilter > 720) {
            Log.i(TAG, "sleep filter: totalMinutes too long, skip (total=" + totalForFilter + ")");
            return;
        }
        long today = normalizeSleepDayMs(System.currentTimeMillis());
        long yesterday = today - 24L * 60L * 60_000L;
        // Only nights keyed to today's or yesterday's local midnight are kept. Keys come from
        // normalizeSleepDayMs or historyDayToMidnightMs, which is why exact equality works for
        // them.
        if (sleepDayMs != today && sleepDayMs != yesterday) {
            Log.i(TAG, "sleep filter: sleepDay not today/yesterday, skip (sleepDayMs=" + sleepDayMs + ")");
            return;
        }
        WritableMap map = sleepInfoToMap(sleepInfo, sleepDayMs, startTimeMs, endTimeMs);
        // When the SDK's own total is zero but the segments give a duration, the map's total is
        // replaced by the effective minutes so the night is not reported as empty; hasSleepNight
        // then compares against this adjusted total.
        if (map.getInt("totalMinutes") <= 0 && totalForFilter > 0) {
            map.putInt("totalMinutes", totalForFilter);
        }
        if (hasSleepNight(map)) {
            return;
        }
        pendingSleepNights.add(map);
        // The >= comparison means a later candidate with equal minutes replaces the earlier one.
        if (bestSleepInfo == null || effectiveSleepMinutes(sleepInfo) >= effectiveSleepMinutes(bestSleepInfo)) {
            bestSleepInfo = sleepInfo;
        }
    }

    /**
     * Sends every stored candidate in insertion order, as copies, together with the MAC (empty
     * when none); no event goes out when no night passed the filters.
     */
    private void emitSleepNightBatch() {
        if (pendingSleepNights.isEmpty()) {
            return;
        }
        WritableArray nights = Arguments.createArray();
        for (WritableMap night : pendingSleepNights) {
            nights.pushMap(copySleepNightMap(night));
        }
        WritableMap payload = Arguments.createMap();
        payload.putArray("nights", nights);
        payload.putString("mac", connectedMac != null ? connectedMac : "");
        emitEvent("onSleepNightBatch", payload);
        Log.i(TAG, "emit onSleepNightBatch count=" + pendingSleepNights.size());
    }

    /**
     * Clears candidates, queued day keys, both counters and the pending debounce; called at the
     * start of every syncSleep so one sync's nights never carry into the next.
     */
    private void resetSleepSyncState() {
        pendingSleepNights.clear();
        pendingSleepDayMsQueue.clear();
        bestSleepInfo = null;
        sleepInfoQueriesPending = 0;
        sleepDayQueriesRemaining = 0;
        if (sleepCompleteRunnable != null) {
            mainHandler.removeCallbacks(sleepCompleteRunnable);
            sleepCompleteRunnable = null;
        }
    }

    /**
     * Resets state even without a connection, then expects two day answers: TODAY is queried at
     * once and YESTERDAY 200 ms later. The delayed query is skipped if the connection has gone by
     * then, in which case only the 12 s timeout finishes the sync.
     */
    private void beginSleepSyncQueries() {
        resetSleepSyncState();
        if (bleConnection == null) {
            return;
        }
        sleepDayQueriesRemaining = 2;
        Log.i(TAG, "sleep sync: syncTodaySleep TODAY + YESTERDAY");
        bleConnection.queryHistorySleep(CRPHistoryDay.TODAY);
        mainHandler.postDelayed(() -> {
            if (bleConnection != null) {
                bleConnection.queryHistorySleep(CRPHistoryDay.YESTERDAY);
            }
        }, 200L);
    }

    /**
     * The order passed is weight, height, gender, age and steps length; all are ints, so the
     * compiler would not catch a reordering.
     */
    private CRPUserInfo buildUserInfo() {
        return new CRPUserInfo(
                pendingUserWeight,
                pendingUserHeight,
                pendingUserGender,
                pendingUserAge,
                pendingUserStepsLength);
    }

    /**
     * Scans from the end and returns the last positive entry, skipping nulls and zeros, so [72, 0,
     * 75, 0] gives 75; a null, empty or all non-positive list gives 0.
     */
    private static int pickLatestPositive(List<Integer> values) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        for (int i = values.size() - 1; i >= 0; i--) {
            Integer value = values.get(i);
            if (value != null && value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Float version of pickLatestPositive with the same rules; 0f means no usable reading.
     */
    private static float pickLatestPositiveFloat(List<Float> values) {
        if (values == null || values.isEmpty()) {
            return 0f;
        }
        for (int i = values.size() - 1; i >= 0; i--) {
            Float value = values.get(i);
            if (value != null && value > 0f) {
                return value;
            }
        }
        return 0f;
    }

    /**
     * Case-insensitive; anything other than yesterday, including null, selects TODAY.
     */
    private static CRPHistoryDay parseHistoryDay(String day) {
        if (day == null) {
            return CRPHistoryDay.TODAY;
        }
        switch (day.toLowerCase()) {
            case "yesterday":
                return CRPHistoryDay.YESTERDAY;
            case "today":
            default:
                return CRPHistoryDay.TODAY;
        }
    }

    /**
     * Any day other than YESTERDAY is labelled today, so the label in a result reflects the day
     * the device answered for.
     */
    private static String historyDayToString(CRPHistoryDay day) {
        return day == CRPHistoryDay.YESTERDAY ? "yesterday" : "today";
    }

    /**
     * Null entries become 0 so positions in the array stay aligned with the list; a null list
     * gives an empty array.
     */
    private static WritableArray intListToArray(List<Integer> values) {
        WritableArray arr = Arguments.createArray();
        if (values == null) {
            return arr;
        }
        for (Integer value : values) {
            arr.pushInt(value != null ? value : 0);
        }
        return arr;
    }

    /**
     * Shared result shape for the integer timing-history promises; on timeout the callers pass
     * startTimeMs 0 and no values, so JS gets an empty values array rather than a rejection.
     */
    private WritableMap buildTimingSeriesMap(String day, long startTimeMs, int intervalMinutes, List<Integer> values) {
        WritableMap map = Arguments.createMap();
        map.putString("day", day);
        map.putDouble("startTimeMs", startTimeMs);
        map.putInt("intervalMinutes", intervalMinutes);
        map.putArray("values", intListToArray(values));
        return map;
    }

    /**
     * Accepts null so the resolvers can call it whether or not a timeout was armed.
     */
    private void clearHistoryTimeout(Runnable runnable) {
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Called by onTimingHeartRate or by the timeout with null. It cancels and forgets the timeout
     * and takes the promise out of its field before resolving, so the other path finds nothing.
     * Null info resolves an empty today series with start 0; otherwise heart rate alone uses the
     * info's own start time, and its own interval when positive.
     */
    private void resolveHrHistoryPromise(CRPHeartRateInfo info) {
        clearHistoryTimeout(hrHistoryTimeoutRunnable);
        hrHistoryTimeoutRunnable = null;
        Promise promise = hrHistoryPromise;
        hrHistoryPromise = null;
        if (promise == null) {
            return;
        }
        if (info == null) {
            promise.resolve(buildTimingSeriesMap("today", 0, lastHrTimingInterval, null));
            return;
        }
        promise.resolve(buildTimingSeriesMap(
                historyDayToString(info.getHistoryDay()),
                info.getStartTime(),
                info.getTimeInterval() > 0 ? info.getTimeInterval() : lastHrTimingInterval,
                info.getHrList()));
    }

    /**
     * Only the day and the list are read from the info: the start time is that day's local
     * midnight and the interval is always the last reported SpO2 interval.
     */
    private void resolveSpO2HistoryPromise(CRPTimingBloodOxygenInfo info) {
        clearHistoryTimeout(spo2HistoryTimeoutRunnable);
        spo2HistoryTimeoutRunnable = null;
        Promise promise = spo2HistoryPromise;
        spo2HistoryPromise = null;
        if (promise == null) {
            return;
        }
        if (info == null) {
            promise.resolve(buildTimingSeriesMap("today", 0, lastSpO2TimingInterval, null));
            return;
        }
        promise.resolve(buildTimingSeriesMap(
                historyDayToString(info.getHistoryDay()),
                historyDayToMidnightMs(info.getHistoryDay()),
                lastSpO2TimingInterval,
                info.getList()));
    }

    /**
     * Same flow as the SpO2 resolver, with the HRV list and the last reported HRV interval.
     */
    private void resolveHrvHistoryPromise(CRPTimingHrvInfo info) {
        clearHistoryTimeout(hrvHistoryTimeoutRunnable);
        hrvHistoryTimeoutRunnable = null;
        Promise promise = hrvHistoryPromise;
        hrvHistoryPromise = null;
        if (promise == null) {
            return;
        }
        if (info == null) {
            promise.resolve(buildTimingSeriesMap("today", 0, lastHrvTimingInterval, null));
            return;
        }
        promise.resolve(buildTimingSeriesMap(
                historyDayToString(info.getHistoryDay()),
                historyDayToMidnightMs(info.getHistoryDay()),
                lastHrvTimingInterval,
                info.getHrvList()));
    }

    /**
     * Null entries become 0.0; a null list gives an empty array.
     */
    private static WritableArray floatListToArray(List<Float> values) {
        WritableArray arr = Arguments.createArray();
        if (values == null) {
            return arr;
        }
        for (Float value : values) {
            arr.pushDouble(value != null ? value.doubleValue() : 0d);
        }
        return arr;
    }

    private WritableMap buildTimingFloatSeriesMap(String day, long startTimeMs, int intervalMinutes, List<Float> values) {
        WritableMap map = Arguments.createMap();
        map.putString("day", day);
        map.putDouble("startTimeMs", startTimeMs);
        map.putInt("intervalMinutes", intervalMinutes);
        map.putArray("values", floatListToArray(values));
        return map;
    }

    /**
     * Same flow as the SpO2 resolver, with the stress list and the last reported stress interval.
     */
    private void resolveStressHistoryPromise(CRPTimingStressInfo info) {
        clearHistoryTimeout(stressHistoryTimeoutRunnable);
        stressHistoryTimeoutRunnable = null;
        Promise promise = stressHistoryPromise;
        stressHistoryPromise = null;
        if (promise == null) {
            return;
        }
        if (info == null) {
            promise.resolve(buildTimingSeriesMap("today", 0, lastStressTimingInterval, null));
            return;
        }
        promise.resolve(buildTimingSeriesMap(
                historyDayToString(info.getHistoryDay()),
                historyDayToMidnightMs(info.getHistoryDay()),
                lastStressTimingInterval,
                info.getList()));
    }

    /**
     * Temperature samples are floats, so this resolver uses the float series builder; otherwise it
     * matches the SpO2 flow.
     */
    private void resolveTempHistoryPromise(CRPHistoryTempInfo info) {
        clearHistoryTimeout(tempHistoryTimeoutRunnable);
        tempHistoryTimeoutRunnable = null;
        Promise promise = tempHistoryPromise;
        tempHistoryPromise = null;
        if (promise == null) {
            return;
        }
        if (info == null) {
            promise.resolve(buildTimingFloatSeriesMap("today", 0, lastTempTimingInterval, null));
            return;
        }
        promise.resolve(buildTimingFloatSeriesMap(
                historyDayToString(info.getHistoryDay()),
                historyDayToMidnightMs(info.getHistoryDay()),
                lastTempTimingInterval,
                info.getTempList()));
    }

    /**
     * Snapshot of the gomore fields; before any callback arrives it reports unsupported, type 0,
     * no saved key and an empty euid.
     */
    private WritableMap buildGoMoreInfoMap() {
        WritableMap map = Arguments.createMap();
        map.putBoolean("supported", gomoreSupported);
        map.putInt("type", gomoreType);
        map.putBoolean("keySaved", gomoreKeySaved);
        map.putString("euid", gomoreEuid != null ? gomoreEuid : "");
        return map;
    }

    /**
     * Resolves on whichever of the three gomore callbacks arrives first, so the result can hold
     * the values from before the other two answers; later callbacks only update the fields.
     */
    private void maybeResolveGoMoreInfoPromise() {
        Promise promise = goMoreInfoPromise;
        if (promise == null) {
            return;
        }
        goMoreInfoPromise = null;
        promise.resolve(buildGoMoreInfoMap());
    }

    /**
     * Sends three queries back to back, and the answers arrive through gomoreListener. An
     * exception is logged and not rethrown, so a waiting getGoMoreInfo promise is then settled by
     * its 15 s fallback.
     */
    private void queryGoMoreInfoAsync() {
        if (bleConnection == null) {
            return;
        }
        try {
            bleConnection.querySupportGomore();
            bleConnection.querySavedGomoreKey();
            bleConnection.queryGomoreEUID();
        } catch (Exception e) {
            Log.w(TAG, "queryGoMoreInfoAsync failed", e);
        }
    }

    /**
     * Looks up the platform label recorded when this device last appeared in a scan, trying the
     * upper-cased MAC first and then the MAC as stored. A label containing the non-default
     * platform keyword selects that platform; any other label, or a MAC never seen in a scan,
     * resets to the default.
     */
    private void updateConnectedOtaMcuFromScan() {
        if (connectedMac == null || connectedMac.isEmpty()) {
            return;
        }
        String platform = scanPlatformByMac.get(connectedMac.toUpperCase());
        if (platform == null) {
            platform = scanPlatformByMac.get(connectedMac);
        }
        connectedOtaMcu = "bluetrum";
        if (platform != null && platform.toLowerCase().contains("goodix")) {
            connectedOtaMcu = "goodix";
        }
        Log.i(TAG, "connectedOtaMcu=" + connectedOtaMcu + " platform=" + platform);
    }

    /**
     * A requested name containing either platform keyword wins, compared case-insensitively with
     * the non-default keyword checked first; otherwise the platform recorded at connect time is
     * used, and the default is the last fallback, so a null or unknown request never fails here.
     */
    private CRPOtaMcu resolveOtaMcu(String requestedMcu) {
        if (requestedMcu != null && requestedMcu.toLowerCase().contains("goodix")) {
            return CRPOtaMcu.PLATFORM_GOODIX;
        }
        if (requestedMcu != null && requestedMcu.toLowerCase().contains("bluetrum")) {
            return CRPOtaMcu.PLATFORM_BLUETRUM;
        }
        if ("goodix".equalsIgnoreCase(connectedOtaMcu)) {
            return CRPOtaMcu.PLATFORM_GOODIX;
        }
        return CRPOtaMcu.PLATFORM_BLUETRUM;
    }

    /**
     * message and errorCode are left out when null; percent is each stage's fixed value, except
     * for progress events, which pass the SDK's progress value through.
     */
    private void emitOtaEvent(String phase, int percent, String message, String errorCode) {
        WritableMap map = Arguments.createMap();
        map.putString("phase", phase);
        map.putInt("percent", percent);
        if (message != null) {
            map.putString("message", message);
        }
        if (errorCode != null) {
            map.putString("errorCode", errorCode);
        }
        emitEvent("onOtaProgress", map);
    }

    /**
     * Null info gives an empty map, and null strings become empty strings so JS always sees
     * strings.
     */
    private WritableMap firmwareVersionInfoToMap(CRPFirmwareVersionInfo info) {
        WritableMap map = Arguments.createMap();
        if (info == null) {
            return map;
        }
        map.putString("version", info.getVersion() != null ? info.getVersion() : "");
        map.putString("changeNotes", info.getChangeNotes() != null ? info.getChangeNotes() : "");
        map.putString("changeNotesEn", info.getChangeNotesEn() != null ? info.getChangeNotesEn() : "");
        map.putInt("type", info.getType());
        map.putInt("mcu", info.getMcu());
        return map;
    }

    /**
     * An empty map on null is what fetchWorkoutDetail resolves with when its timeout fires.
     */
    private WritableMap trainingInfoToMap(CRPTrainingInfo info) {
        WritableMap map = Arguments.createMap();
        if (info == null) {
            return map;
        }
        map.putInt("type", info.getType());
        map.putDouble("startTimeMs", info.getStartTime());
        map.putDouble("endTimeMs", info.getEndTime());
        map.putDouble("rawStartTimeMs", info.getRawStartTime());
        map.putInt("validTimeSec", info.getValidTime());
        map.putInt("steps", info.getSteps());
        map.putInt("distance", info.getDistance());
        map.putInt("calories", info.getCalories());
        map.putInt("goalType", info.getGoalType());
        map.putInt("goalValue", info.getGoalValue());
        map.putArray("heartRateSeries", intListToArray(info.getHrList()));
        return map;
    }

    private WritableMap historyTrainingToMap(CRPHistoryTrainingInfo info) {
        WritableMap map = Arguments.createMap();
        map.putDouble("startTimeMs", info.getStartTime());
        map.putDouble("rawTimeMs", info.getRawTime());
        map.putInt("type", info.getType());
        return map;
    }

    /**
     * An empty map on null is what fetchDailyWorkoutDetail resolves with when its timeout fires.
     */
    private WritableMap dailyTrainingToMap(CRPDailyTrainingInfo info) {
        WritableMap map = Arguments.createMap();
        if (info == null) {
            return map;
        }
        map.putInt("type", info.getType());
        map.putDouble("startDateMs", info.getStartDate());
        map.putDouble("endDateMs", info.getEndDate());
        map.putDouble("rawStartDateMs", info.getRawStartDate());
        map.putDouble("rawEndDateMs", info.getRawEndDate());
        map.putInt("steps", info.getSteps());
        map.putInt("calories", info.getCalories());
        return map;
    }

    /**
     * Both start and training map to TRAINING, and null or unrecognised strings map to END, so
     * setWorkoutState with an unknown string sends the END state.
     */
    private static CRPTrainingState parseWorkoutState(String state) {
        if (state == null) {
            return CRPTrainingState.END;
        }
        switch (state.toLowerCase()) {
            case "start":
            case "training":
                return CRPTrainingState.TRAINING;
            case "pause":
                return CRPTrainingState.PAUSE;
            case "resume":
                return CRPTrainingState.RESUME;
            case "idle":
                return CRPTrainingState.IDLE;
            case "end":
            default:
                return CRPTrainingState.END;
        }
    }

    /**
     * Without a connection it resolves at once with the cached version. Otherwise a non-null
     * promise is stored, while a null one from the handshake or checkFirmwareUpdate leaves any
     * stored promise in place. The callback caches the version and resolves whichever promise is
     * stored when it fires.
     */
    private void queryFirmwareVersionInternal(Promise promise) {
        if (bleConnection == null) {
            if (promise != null) {
                WritableMap map = Arguments.createMap();
                map.putString("version", cachedFirmwareVersion);
                promise.resolve(map);
            }
            return;
        }
        if (promise != null) {
            firmwareVersionPromise = promise;
        }
        bleConnection.queryFirmwareVersion(new CRPFirmwareVersionCallback() {
            @Override
            public void onVersion(String version) {
                // A null version is cached as empty, which checkFirmwareUpdate treats as unknown.
                cachedFirmwareVersion = version != null ? version : "";
                Promise p = firmwareVersionPromise;
                firmwareVersionPromise = null;
                if (p != null) {
                    WritableMap map = Arguments.createMap();
                    map.putString("version", cachedFirmwareVersion);
                    p.resolve(map);
                }
                Log.i(TAG, "firmware version: " + cachedFirmwareVersion);
            }
        });
    }

    /**
     * Like emitMeasureVitalsUpdate, but it always includes wearing and sets fromMonitor=true
     * instead of measured, marking values that came from timing data or unsolicited callbacks.
     */
    private void emitBackgroundVitalsUpdate() {
        WritableMap map = Arguments.createMap();
        if (cachedHeartRate > 0) {
            map.putInt("heartRate", cachedHeartRate);
        }
        if (cachedSpO2 > 0) {
            map.putInt("spo2", cachedSpO2);
        }
        if (cachedHrv > 0) {
            map.putInt("hrv", cachedHrv);
        }
        if (cachedStress > 0) {
            map.putInt("stress", cachedStress);
        }
        if (cachedTemp > 0) {
            map.putDouble("temperature", cachedTemp);
        }
        map.putBoolean("wearing", cachedWearing);
        map.putBoolean("fromMonitor", true);
        if (connectedMac != null && !connectedMac.isEmpty()) {
            map.putString("mac", connectedMac);
        }
        emitEvent("onVitalsUpdate", map);
    }

    /**
     * Updates the cache first so the following background update carries the new wearing state,
     * then sends a bare onRealTimeData event and a full vitals update.
     */
    private void emitWearState(boolean wearing) {
        cachedWearing = wearing;
        WritableMap realtime = Arguments.createMap();
        realtime.putBoolean("wearing", wearing);
        emitEvent("onRealTimeData", realtime);
        emitBackgroundVitalsUpdate();
    }

    /**
     * steps and wearing are always present, even when 0 or false; the other readings appear only
     * when positive.
     */
    private WritableMap buildBandDataSnapshot() {
        WritableMap map = Arguments.createMap();
        map.putInt("steps", cachedSteps);
        if (cachedHeartRate > 0) {
            map.putInt("heartRate", cachedHeartRate);
        }
        if (cachedSpO2 > 0) {
            map.putInt("spo2", cachedSpO2);
        }
        if (cachedHrv > 0) {
            map.putInt("hrv", cachedHrv);
        }
        if (cachedStress > 0) {
            map.putInt("stress", cachedStress);
        }
        if (cachedTemp > 0) {
            map.putDouble("temperature", cachedTemp);
        }
        map.putBoolean("wearing", cachedWearing);
        if (cachedBattery > 0) {
            map.putInt("battery", cachedBattery);
        }
        return map;
    }

    /**
     * Single exit for refreshBandData: it cancels both the overall timeout and the settle debounce
     * and resolves with the current snapshot. It never rejects, so a refresh that gets no answers
     * still resolves with whatever was cached.
     */
    private void resolveRefreshBandDataPromise() {
        if (refreshBandDataTimeoutRunnable != null) {
            mainHandler.removeCallbacks(refreshBandDataTimeoutRunnable);
            refreshBandDataTimeoutRunnable = null;
        }
        if (refreshBandDataResolveRunnable != null) {
            mainHandler.removeCallbacks(refreshBandDataResolveRunnable);
            refreshBandDataResolveRunnable = null;
        }
        Promise promise = refreshBandDataPromise;
        refreshBandDataPromise = null;
        if (promise == null) {
            return;
        }
        promise.resolve(buildBandDataSnapshot());
    }

    /**
     * Called from the listeners that deliver new data; each call pushes resolution 800 ms further
     * out, so the promise resolves once answers stop for 800 ms, or at the 25 s timeout. With no
     * refresh pending it does nothing.
     */
    private void scheduleRefreshBandDataResolve() {
        if (refreshBandDataPromise == null) {
            return;
        }
        if (refreshBandDataResolveRunnable != null) {
            mainHandler.removeCallbacks(refreshBandDataResolveRunnable);
        }
        refreshBandDataResolveRunnable = this::resolveRefreshBandDataPromise;
        mainHandler.postDelayed(refreshBandDataResolveRunnable, 800L);
    }

    /**
     * Steps and heart-rate history are queried at once, then SpO2, HRV, temperature, stress and
     * battery follow at 400 ms steps up to 2000 ms. Each delayed step rechecks the connection, so
     * queries scheduled before a disconnect are skipped.
     */
    private void beginRefreshBandDataQueries() {
        if (bleConnection == null) {
            return;
        }
        Log.i(TAG, "refreshBandData: query steps + timing vitals");
        bleConnection.queryCurrentSteps();
        bleConnection.queryHistoryTimingHeartRate(CRPHistoryDay.TODAY);
        mainHandler.postDelayed(() -> {
            if (bleConnection != null) {
                bleConnection.queryHistoryTimingBloodOxygen(CRPHistoryDay.TODAY);
            }
        }, 400L);
        mainHandler.postDelayed(() -> {
            if (bleConnection != null) {
                bleConnection.queryHistoryTimingHrv(CRPHistoryDay.TODAY);
            }
        }, 800L);
        mainHandler.postDelayed(() -> {
            if (bleConnection != null) {
                bleConnection.queryHistoryTemp(CRPHistoryDay.TODAY);
            }
        }, 1200L);
        mainHandler.postDelayed(() -> {
            if (bleConnection != null) {
                bleConnection.queryHistoryTimingStress(CRPHistoryDay.TODAY);
            }
        }, 1600L);
        mainHandler.postDelayed(() -> {
            if (bleConnection != null) {
                bleConnection.queryBattery();
            }
        }, 2000L);
    }

    /**
     * 连接成功后同步时间/用户信息、开启定时监测，并查询 GoMore、固件版本与电量。
     */
    private void runPostConnectHandshake() {
        if (bleConnection == null) {
            return;
        }
        Log.i(TAG, "postConnectHandshake");
        try {
            // Time and the user profile are sent first, then the four interval-based monitors are
            // enabled with TIMING_MONITOR_INTERVAL and temperature through its own switch; the
            // local enabled flags are set to match so getTimingMonitorState reports what was sent.
            bleConnection.syncTime();
            bleConnection.sendUserInfo(buildUserInfo());
            bleConnection.sendBindingReminder();
            bleConnection.enableTimingHeartRate(TIMING_MONITOR_INTERVAL);
            bleConnection.enableTimingBloodOxygen(TIMING_MONITOR_INTERVAL);
            bleConnection.enableTimingHrv(TIMING_MONITOR_INTERVAL);
            bleConnection.enableTimingStress(TIMING_MONITOR_INTERVAL);
            bleConnection.enableTimingTemp();
            timingHrEnabled = true;
            timingSpO2Enabled = true;
            timingHrvEnabled = true;
            timingStressEnabled = true;
            timingTempEnabled = true;
            queryGoMoreInfoAsync();
            queryFirmwareVersionInternal(null);
            bleConnection.queryBattery();
            // 略延迟再拉步数与定时数据
            mainHandler.postDelayed(this::beginRefreshBandDataQueries, 1000L);
        } catch (Exception e) {
            // An exception part way leaves the earlier commands sent and skips the rest, including
            // the delayed refresh queries; the connect promise has already resolved before this
            // handshake runs.
            Log.w(TAG, "postConnectHandshake failed", e);
        }
    }

    private void clearConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            mainHandler.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
    }

    /**
     * Clears the timeout and both progress flags even when no promise is pending, so every connect
     * outcome resets them; the promise is taken out of its field before it is settled.
     */
    private void resolveConnectPromise(boolean ok, String errMsg) {
        clearConnectTimeout();
        connectInProgress = false;
        sawConnectingState = false;
        Promise p = connectPromise;
        connectPromise = null;
        if (p == null) {
            return;
        }
        if (ok) {
            p.resolve(true);
        } else {
            p.reject("CONNECT_FAIL", errMsg != null ? errMsg : "Connection failed");
        }
    }

    /**
     * Trimming and upper-casing make scan results, connect targets and map keys compare equal;
     * null becomes empty, which connect rejects as INVALID_MAC.
     */
    private String normalizeMac(String mac) {
        if (mac == null) {
            return "";
        }
        return mac.trim().toUpperCase();
    }

    /**
     * Exceptions from cancelScan are logged and swallowed so that connect and startScan can go on.
     */
    private void stopScanInternal() {
        if (bleClient != null) {
            try {
                bleClient.cancelScan();
            } catch (Exception e) {
                Log.w(TAG, "cancelScan", e);
            }
        }
        isScanning = false;
    }

    /** 名称含 HK数字 / BJ数字 / coolwear */
    private boolean isCoolWearName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // matches() must cover the whole string, hence the leading and trailing .*, and (?i) makes
        // the letters case-insensitive, so "hk3 Pro" matches.
        return name.matches("(?i).*(HK\\d|BJ\\d|coolwear).*");
    }

    /** 以 HK+数字 开头的型号名 */
    private boolean isCrpRingModelName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Anchored at the start after trimming, so " HK12" matches but "Ring HK12" does not.
        return name.trim().matches("(?i)^HK\\d+.*");
    }

    /** 有 CRP 广播或为 HK 型号名时显示在列表中 */
    private boolean shouldShowInCrpScan(String name, boolean hasCoolWearAdv) {
        if (hasCoolWearAdv) {
            return true;
        }
        if (isCrpRingModelName(name)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the trimmed, lower-cased name against a fixed set of substrings, prefixes and one
     * exact name. emitScanDevice checks this before the advertisement, so a named device on this
     * list is dropped even if it carries ring advertising data.
     */
    private boolean isBlockedBleName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String lower = name.trim().toLowerCase();
        return lower.contains("xiaomi.dev.ble")
            || lower.contains("mi band")
            || lower.startsWith("mi ")
            || lower.equals("band")
            || lower.startsWith("aima-")
            || lower.contains("aima-");
    }

    /** 解析广播中的 CRP 平台信息 */
    private CRPScanRecordInfo parseCrpScanInfo(CRPScanDevice scanDevice) {
        // Returns null when there is no scan record; otherwise whatever the SDK parser returns.
        if (scanDevice == null || scanDevice.getScanRecord() == null) {
            return null;
        }
        return CRPScanRecordParser.parseScanRecord(scanDevice.getScanRecord());
    }

    /** 粗筛 */
    private boolean hasCrpAdvertisement(CRPScanDevice scanDevice) {
        // Counts as ring advertising only when the parser returns a platform other than
        // PLATFORM_NONE.
        CRPScanRecordInfo info = parseCrpScanInfo(scanDevice);
        return info != null
            && info.getPlatform() != null
            && info.getPlatform() != CRPScanRecordInfo.McuPlatform.PLATFORM_NONE;
    }

    /**
     * An unnamed device gets a label ending with the last five MAC characters, so
     * AA:BB:CC:DD:EE:FF gives "CRP Ring · EE:FF".
     */
    private String displayNameForScan(CRPScanDevice scanDevice, String mac) {
        String name = scanDevice.getDevice().getName();
        if (!TextUtils.isEmpty(name)) {
            return name.trim();
        }
        String tail = mac.length() >= 5 ? mac.substring(mac.length() - 5) : mac;
        return "CRP Ring · " + tail;
    }

    /**
     * Debug logging only; it records why a device was not shown and how long its scan record was.
     */
    private void logScanSkip(CRPScanDevice scanDevice, String reason, String platformLabel) {
        if (scanDevice == null || scanDevice.getDevice() == null) {
            return;
        }
        byte[] record = scanDevice.getScanRecord();
        Log.d(TAG, "scan skip " + scanDevice.getDevice().getAddress()
            + " reason=" + reason
            + " name=" + scanDevice.getDevice().getName()
            + " platform=" + platformLabel
            + " recordLen=" + (record != null ? record.length : 0));
    }

    /**
     * Decides whether a scan hit reaches JS and records its platform. A device is shown when it
     * has ring advertising or an HK model name, named devices are checked against the block list
     * first, each MAC is emitted once per scan, and its platform label is stored for OTA platform
     * selection at connect time.
     */
    private void emitScanDevice(CRPScanDevice scanDevice) {
        if (scanDevice == null || scanDevice.getDevice() == null) {
            return;
        }
        String mac = normalizeMac(scanDevice.getDevice().getAddress());
        if (mac.isEmpty()) {
            return;
        }
        String name = scanDevice.getDevice().getName();
        boolean hasCoolWearAdv = hasCrpAdvertisement(scanDevice);
        CRPScanRecordInfo recordInfo = parseCrpScanInfo(scanDevice);
        String platformLabel = (recordInfo != null && recordInfo.getPlatform() != null)
            ? recordInfo.getPlatform().name()
            : "NONE";
        boolean show = shouldShowInCrpScan(name, hasCoolWearAdv);

        // 指定设备与 HK 型号打印原始扫描日志
        if (mac.equalsIgnoreCase("02:00:00:00:00:01") || (name != null && name.matches("(?i)^HK\\d.*"))) {
            Log.i(TAG, "scan raw: " + mac + " name=" + name
                + " platform=" + platformLabel
                + " crpAdv=" + hasCoolWearAdv
                + " show=" + show);
        }

        // With an empty name only advertising can qualify the device; with a name, the block list
        // is checked first and then show decides, and the two non-block skip branches differ only
        // in the reason logged.
        if (TextUtils.isEmpty(name)) {
            if (!show) {
                logScanSkip(scanDevice, "empty_name_no_crp_adv", platformLabel);
                return;
            }
        } else {
            if (isBlockedBleName(name)) {
                logScanSkip(scanDevice, "blocked_name", platformLabel);
                return;
            }
            if (isCoolWearName(name) && !show) {
                logScanSkip(scanDevice, "coolwear_no_crp_adv", platformLabel);
                return;
            }
            if (!show) {
                logScanSkip(scanDevice, "no_crp_adv", platformLabel);
                return;
            }
        }

        // Deduplication happens after filtering, so a device skipped on one sighting is evaluated
        // again on every later sighting.
        if (seenScanAddresses.contains(mac)) {
            return;
        }
        seenScanAddresses.add(mac);
        // Stored under the normalized MAC, which is the key updateConnectedOtaMcuFromScan tries
        // first.
        scanPlatformByMac.put(mac, platformLabel != null ? platformLabel : "unknown");

        String displayName = displayNameForScan(scanDevice, mac);
        WritableMap map = Arguments.createMap();
        map.putString("mac", mac);
        map.putString("name", displayName);
        map.putInt("rssi", scanDevice.getRssi());
        map.putString("platform", platformLabel);
        emitEvent("onScanResult", map);
        Log.i(TAG, "scan hit: " + mac + " name=" + displayName
            + " platform=" + platformLabel + " rssi=" + scanDevice.getRssi());
    }

    /**
     * Attaches the state listener and the shared listener fields to one connection; connect calls
     * it right after bleDevice.connect() and before arming the connect timeout.
     */
    private void setupConnectionListeners(CRPBleConnection conn) {
        conn.setConnectionStateListener(new CRPBleConnectionStateListener() {
            @Override
            public void onConnectionStateChange(int newState) {
                Log.i(TAG, "onConnectionStateChange: " + newState);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        sawConnectingState = true;
                        Log.i(TAG, "connecting...");
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        // On connect, stale HR and SpO2 values and the measure flags are cleared,
                        // JS is told, the connect promise resolves, and only then the handshake
                        // starts sending commands.
                        clearMeasurementCache();
                        emitConnectionState(true, connectedMac, null);
                        resolveConnectPromise(true, null);
                        if (bleConnection != null) {
                            runPostConnectHandshake();
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // On disconnect any pending refresh resolves at once with cached data, and
                        // the connect promise is rejected with a fixed message only if a
                        // connecting state was seen first; otherwise it waits for its timeout.
                        // Other pending promises are left to their own timeouts.
                        resolveRefreshBandDataPromise();
                        emitConnectionState(false, connectedMac, null);
                        if (connectPromise != null && sawConnectingState) {
                            resolveConnectPromise(false, "不是小眠智能戒指（协议不匹配），请选择对应设备");
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        conn.setBatteryListener(batteryListener);
        conn.setStepsChangeListener(stepsChangeListener);
        conn.setSleepChangeListener(sleepChangeListener);
        conn.setHeartRateChangeListener(heartRateChangeListener);
        conn.setBloodOxygenChangeListener(bloodOxygenChangeListener);
        conn.setHrvChangeListener(hrvChangeListener);
        conn.setStressChangeListener(stressChangeListener);
        conn.setTempChangeListener(tempChangeListener);
        conn.setWearStateChangeListener(wearStateChangeListener);
        conn.setTrainingListener(trainingChangeListener);
        conn.setActionDetailsListener(actionDetailsListener);
        conn.setBloodPressureListener(bloodPressureChangeListener);
        conn.setGomoreListener(gomoreListener);
    }

    /**
     * onBattery answers queryBattery as well as the handshake and refresh queries;
     * onRealTimeBattery only updates the cache on positive values and settles no promise.
     */
    private final CRPBatteryListener batteryListener = new CRPBatteryListener() {
        @Override
        public void onBattery(int battery) {
            Log.d(TAG, "onBattery: " + battery);
            cachedBattery = battery;
            emitBatteryUpdate();
            resolveBatteryPromise(battery);
            scheduleRefreshBandDataResolve();
        }

        @Override
        public void onRealTimeBattery(int batteryProgress, int batteryMv) {
            Log.d(TAG, "onRealTimeBattery: " + batteryProgress + " mv=" + batteryMv);
            if (batteryProgress > 0) {
                cachedBattery = batteryProgress;
                emitBatteryUpdate();
            }
        }
    };

    /**
     * Only onCurrentSteps acts on the data; the history callbacks just log.
     */
    private final CRPStepsChangeListener stepsChangeListener = new CRPStepsChangeListener() {
        @Override
        public void onCurrentSteps(CRPStepsInfo stepsInfo) {
            Log.d(TAG, "onCurrentSteps: " + stepsInfo);
            // Steps are cached even when zero, unlike the vitals, which only cache positive
            // readings.
            cachedSteps = stepsInfo.getSteps();
            emitStepsUpdate(stepsInfo.getSteps(), stepsInfo.getDistance(), stepsInfo.getCalories());
            resolveStepsPromise(stepsInfo);
            scheduleRefreshBandDataResolve();
        }

        @Override
        public void onHistorySteps(CRPHistoryDay day, CRPStepsInfo stepsInfo) {
            Log.d(TAG, "onHistorySteps: " + day + " " + stepsInfo);
        }

        @Override
        public void onHistoryStepsDetails(CRPStepsDetailsInfo stepsDetailsInfo) {
            Log.d(TAG, "onHistoryStepsDetails: " + stepsDetailsInfo);
        }
    };

    /**
     * Receives day-level sleep for syncSleep through onHistorySleepChange, and record-level list
     * and info callbacks that drive the per-record queries; the remaining callbacks only log.
     */
    private final CRPSleepChangeListener sleepChangeListener = new CRPSleepChangeListener() {
        @Override
        public void onHistorySleepChange(CRPHistoryDay day, CRPSleepInfo sleepInfo) {
            Log.i(TAG, "onHistorySleepChange: " + day
                + " total=" + sleepInfo.getTotalTime()
                + " deep=" + sleepInfo.getDeepTime()
                + " light=" + sleepInfo.getLightTime()
                + " rem=" + sleepInfo.getRemTime()
                + " rawBytes=" + (sleepInfo.getRawBytes() != null ? sleepInfo.getRawBytes().length : 0));

            // A day with sleep is stored as a candidate keyed to that day's midnight, with start
            // and end taken from its segments, then counted as answered and the debounce is
            // re-armed. It is also emitted as onSleepData whether or not rememberSleepNight kept
            // it.
            int total = effectiveSleepMinutes(sleepInfo);
            if (total > 0) {
                long sleepDayMs = historyDayToMidnightMs(day);
                long[] sleepTimes = extractSleepTimesFromInfo(sleepInfo, sleepDayMs);
                rememberSleepNight(sleepInfo, sleepDayMs,
                    sleepTimes[0] > 0 ? sleepTimes[0] : null,
                    sleepTimes[1] > 0 ? sleepTimes[1] : null);
                emitSleepData(sleepInfo);
                markHistorySleepDayReceived(day);
                scheduleSleepSyncComplete();
                return;
            }

            // 无有效时长时仍计入今天/昨天的查询完成
            if (day == CRPHistoryDay.TODAY || day == CRPHistoryDay.YESTERDAY) {
                markHistorySleepDayReceived(day);
                scheduleSleepSyncComplete();
            }
        }

        // Ignored while a syncSleep is pending, and when the list is null or empty. Otherwise it
        // queues one day key per record and queries each record's info and details 200 ms apart,
        // with details 150 ms after info: three records send info at 0, 200 and 400 ms and details
        // at 150, 350 and 550 ms. onSleepInfo takes the day keys off the queue in order, so info
        // answers are matched to keys by arrival order.
        @Override
        public void onHistorySleepListChange(List<CRPHistorySleepTimeInfo> sleepTimes) {
            int listSize = sleepTimes != null ? sleepTimes.size() : 0;
            Log.i(TAG, "onHistorySleepListChange: size=" + listSize);
            if (sleepPromise != null || sleepTimes == null || sleepTimes.isEmpty()) {
                return;
            }
            pendingSleepDayMsQueue.clear();
            sleepInfoQueriesPending += listSize;
            for (int index = 0; index < sleepTimes.size(); index++) {
                CRPHistorySleepTimeInfo timeInfo = sleepTimes.get(index);
                // rawTime is preferred when positive, and either value is reduced to its local
                // midnight.
                long rawOrTimeMs = timeInfo.getRawTime() > 0 ? timeInfo.getRawTime() : timeInfo.getTime();
                pendingSleepDayMsQueue.offer(normalizeSleepDayMs(rawOrTimeMs));
                Log.i(TAG, "  sleepList[" + index + "] time=" + timeInfo.getTime()
                    + " rawTime=" + timeInfo.getRawTime());
                final int sleepIndex = index;
                mainHandler.postDelayed(() -> {
                    if (bleConnection != null) {
                        Log.i(TAG, "querySleepInfo index=" + sleepIndex);
                        bleConnection.querySleepInfo(sleepIndex);
                    }
                }, index * 200L);
                mainHandler.postDelayed(() -> {
                    if (bleConnection != null) {
                        Log.i(TAG, "querySleepDetails index=" + sleepIndex);
                        bleConnection.querySleepDetails(sleepIndex);
                    }
                }, index * 200L + 150L);
            }
        }

        // Takes the next queued day key, 0 if none, which rememberSleepNight turns into today. The
        // answer is counted even when the total is zero, but only a positive SDK total is stored
        // and emitted.
        @Override
        public void onSleepInfo(CRPSleepInfo sleepInfo) {
            Log.i(TAG, "onSleepInfo: total=" + sleepInfo.getTotalTime()
                + " deep=" + sleepInfo.getDeepTime()
                + " light=" + sleepInfo.getLightTime()
                + " rem=" + sleepInfo.getRemTime()
                + " details=" + (sleepInfo.getDetails() != null ? sleepInfo.getDetails().size() : 0));
            Long sleepDayMs = pendingSleepDayMsQueue.poll();
            long recordSleepDayMs = sleepDayMs != null ? sleepDayMs : 0L;
            markSleepInfoReceived();
            if (sleepInfo.getTotalTime() <= 0) {
                return;
            }
            rememberSleepNight(sleepInfo, recordSleepDayMs, null, null);
            emitSleepData(sleepInfo);
        }

        // Only logs. Minutes come from sleepTime rounded, or from the raw span divided by 60000
        // when sleepTime is not positive, so a 7.5 hour span gives 450.
        @Override
        public void onSleepDetails(CRPSleepDetailsInfo sleepDetailsInfo) {
            if (sleepDetailsInfo == null) {
                return;
            }
            int minutes = sleepDetailsInfo.getSleepTime() > 0
                ? Math.round(sleepDetailsInfo.getSleepTime())
                : 0;
            if (minutes <= 0 && sleepDetailsInfo.getRawEndTime() > sleepDetailsInfo.getRawStartTime()) {
                minutes = (int) ((sleepDetailsInfo.getRawEndTime() - sleepDetailsInfo.getRawStartTime()) / 60000L);
            }
            Log.i(TAG, "onSleepDetails: id=" + sleepDetailsInfo.getId()
                + " type=" + sleepDetailsInfo.getType()
                + " minutes=" + minutes
                + " start=" + sleepDetailsInfo.getRawStartTime()
                + " end=" + sleepDetailsInfo.getRawEndTime());
        }

        @Override
        public void onSleepChronotype(CRPSleepChronotypeInfo sleepChronotypeInfo) {
            Log.i(TAG, "onSleepChronotype: " + sleepChronotypeInfo);
        }

        @Override
        public void onSleepEnd(boolean isSleeping) {
            Log.i(TAG, "onSleepEnd: " + isSleeping);
        }
    };

    private final CRPHeartRateChangeListener heartRateChangeListener = new CRPHeartRateChangeListener() {
        @Override
        public void onTimingInterval(int interval) {
            Log.d(TAG, "HR onTimingInterval: " + interval);
            if (interval > 0) {
                lastHrTimingInterval = interval;
            }
        }

        // Realtime values count only during a measurement; they update the display and
        // lastRealtimeHeartRate, which the timeout falls back to, but do not complete the
        // measurement.
        @Override
        public void onRealtimeHeartRate(int heartRate) {
            if (!hrMeasureActive || heartRate <= 0) {
                return;
            }
            lastRealtimeHeartRate.set(heartRate);
            cachedHeartRate = heartRate;
            emitMeasureVitalsUpdate();
        }

        // A positive final reading during a measurement is sent as a measured update and completes
        // the measurement.
        @Override
        public void onHeartRate(int heartRate) {
            Log.d(TAG, "onHeartRate: " + heartRate);
            if (!hrMeasureActive || heartRate <= 0) {
                return;
            }
            cachedHeartRate = heartRate;
            emitMeasureVitalsUpdate();
            completeHeartRateMeasure(heartRate);
        }

        @Override
        public void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> history) {
            Log.d(TAG, "onHistoryHeartRate size=" + (history != null ? history.size() : 0));
        }

        // A pending history fetch takes this callback first, even with null info. Otherwise the
        // latest positive sample updates the cache unless a measurement is running, and pushes
        // back a pending refresh.
        @Override
        public void onTimingHeartRate(CRPHeartRateInfo heartRateInfo) {
            Log.d(TAG, "onTimingHeartRate: " + heartRateInfo);
            if (hrHistoryPromise != null) {
                resolveHrHistoryPromise(heartRateInfo);
                return;
            }
            if (heartRateInfo == null) {
                return;
            }
            int latest = pickLatestPositive(heartRateInfo.getHrList());
            if (latest > 0 && !hrMeasureActive) {
                cachedHeartRate = latest;
                emitBackgroundVitalsUpdate();
                scheduleRefreshBandDataResolve();
            }
        }
    };

    private final CRPBloodOxygenChangeListener bloodOxygenChangeListener = new CRPBloodOxygenChangeListener() {
        @Override
        public void onTimingInterval(int interval) {
            Log.d(TAG, "SpO2 onTimingInterval: " + interval);
            if (interval > 0) {
                lastSpO2TimingInterval = interval;
            }
        }

        // A positive reading during a measurement completes it; readings outside a measurement are
        // ignored here and SpO2 then changes only through timing data.
        @Override
        public void onBloodOxygen(int bloodOxygen) {
            Log.d(TAG, "onBloodOxygen: " + bloodOxygen);
            if (!spo2MeasureActive || bloodOxygen <= 0) {
                return;
            }
            cachedSpO2 = bloodOxygen;
            emitMeasureVitalsUpdate();
            completeSpO2Measure();
        }

        @Override
        public void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> bloodOxygenInfoList) {
            Log.d(TAG, "onHistoryBloodOxygen size=" + (bloodOxygenInfoList != null ? bloodOxygenInfoList.size() : 0));
        }

        // Same routing as onTimingHeartRate: a pending SpO2 history fetch takes it first,
        // otherwise the latest positive sample updates the cache unless a measurement is running.
        @Override
        public void onTimingBloodOxygen(CRPTimingBloodOxygenInfo info) {
            Log.d(TAG, "onTimingBloodOxygen: " + info);
            if (spo2HistoryPromise != null) {
                resolveSpO2HistoryPromise(info);
                return;
            }
            if (info == null) {
                return;
            }
            int latest = pickLatestPositive(info.getList());
            if (latest > 0 && !spo2MeasureActive) {
                cachedSpO2 = latest;
                emitBackgroundVitalsUpdate();
                scheduleRefreshBandDataResolve();
            }
        }

        @Override
        public void onSupportBloodOxygenType(CRPBloodOxygenType type) {
            Log.d(TAG, "onSupportBloodOxygenType: " + type);
        }
    };

    private final CRPHrvChangeListener hrvChangeListener = new CRPHrvChangeListener() {
        // There is no one-shot HRV measurement, so any positive value updates the cache and goes
        // out as a background update.
        @Override
        public void onHrv(int hrv) {
            Log.d(TAG, "onHrv: " + hrv);
            if (hrv > 0) {
                cachedHrv = hrv;
                emitBackgroundVitalsUpdate();
            }
        }

        @Override
        public void onHistoryHrv(List<CRPHistoryHrvInfo> hrvInfoList) {
            Log.d(TAG, "onHistoryHrv size=" + (hrvInfoList != null ? hrvInfoList.size() : 0));
        }

        @Override
        public void onTimingInterval(int interval) {
            Log.d(TAG, "HRV onTimingInterval: " + interval);
            if (interval > 0) {
                lastHrvTimingInterval = interval;
            }
        }

        // No measure-active check is needed because HRV has no one-shot measurement; a pending HRV
        // history fetch still takes the callback first.
        @Override
        public void onTimingHrv(CRPTimingHrvInfo hrvInfo) {
            Log.d(TAG, "onTimingHrv: " + hrvInfo);
            if (hrvHistoryPromise != null) {
                resolveHrvHistoryPromise(hrvInfo);
                return;
            }
            if (hrvInfo == null) {
                return;
            }
            int latest = pickLatestPositive(hrvInfo.getHrvList());
            if (latest > 0) {
                cachedHrv = latest;
                emitBackgroundVitalsUpdate();
                scheduleRefreshBandDataResolve();
            }
        }
    };

    private final CRPStressChangeListener stressChangeListener = new CRPStressChangeListener() {
        // A positive value either completes a running stress measurement, sent as a measured
        // update, or goes out as a background update.
        @Override
        public void onStressChange(int stress) {
            Log.d(TAG, "onStressChange: " + stress);
            if (stress <= 0) {
                return;
            }
            cachedStress = stress;
            if (stressMeasureActive) {
                emitMeasureVitalsUpdate();
                completeStressMeasure();
            } else {
                emitBackgroundVitalsUpdate();
            }
        }

        // Keeps the maximum of the current cache and the history values, not the latest, so a
        // cache of 30 with history [45, 20] becomes 45; the cache only rises here.
        @Override
        public void onHistoryStressChange(List<CRPHistoryStressInfo> stressInfoList) {
            Log.d(TAG, "onHistoryStressChange size=" + (stressInfoList != null ? stressInfoList.size() : 0));
            if (stressInfoList == null) {
                return;
            }
            for (CRPHistoryStressInfo info : stressInfoList) {
                if (info != null && info.getStress() > cachedStress) {
                    cachedStress = info.getStress();
                }
            }
            if (cachedStress > 0) {
                emitBackgroundVitalsUpdate();
                scheduleRefreshBandDataResolve();
            }
        }

        @Override
        public void onTimingInterval(int interval) {
            Log.d(TAG, "Stress onTimingInterval: " + interval);
            if (interval > 0) {
                lastStressTimingInterval = interval;
            }
        }

        // A pending stress history fetch takes this callback first, like the other timing
        // callbacks.
        @Override
        public void onTimingStress(CRPTimingStressInfo stressInfo) {
            Log.d(TAG, "onTimingStress: " + stressInfo);
            if (stressHistoryPromise != null) {
                resolveStressHistoryPromise(stressInfo);
                return;
            }
            if (stressInfo == null) {
                return;
            }
            int latest = pickLatestPositive(stressInfo.getList());
            // Timing data is ignored while a stress measurement is active.
            if (latest > 0 && !stressMeasureActive) {
                cachedStress = latest;
                emitBackgroundVitalsUpdate();
                scheduleRefreshBandDataResolve();
            }
        }
    };

    private final CRPTempChangeListener tempChangeListener = new CRPTempChangeListener() {
        // Temperature reports its monitoring interval through this state callback; the type is
        // only logged.
        @Override
        public void onTimingState(CRPTempType type, int interval) {
            Log.d(TAG, "Temp onTimingState: type=" + type + " interval=" + interval);
            if (interval > 0) {
                lastTempTimingInterval = interval;
            }
        }

        // A pending temperature history fetch takes this callback first, even with null info.
        @Override
        public void onHistoryTempChange(CRPHistoryTempInfo tempInfo) {
            Log.d(TAG, "onHistoryTempChange: " + tempInfo);
            if (tempHistoryPromise != null) {
                resolveTempHistoryPromise(tempInfo);
                return;
            }
            if (tempInfo == null) {
                return;
            }
            float latest = pickLatestPositiveFloat(tempInfo.getTempList());
            // History is ignored while a temperature measurement is active.
            if (latest > 0f && !tempMeasureActive) {
                cachedTemp = latest;
                emitBackgroundVitalsUpdate();
                scheduleRefreshBandDataResolve();
            }
        }

        // A positive reading completes a running temperature measurement; otherwise it updates the
        // background cache.
        @Override
        public void onMeasureComplete(float temperatureCelsius) {
            Log.d(TAG, "onMeasureComplete temp: " + temperatureCelsius);
            if (temperatureCelsius <= 0) {
                return;
            }
            cachedTemp = temperatureCelsius;
            if (tempMeasureActive) {
                emitMeasureVitalsUpdate();
                completeTempMeasure();
            } else {
                emitBackgroundVitalsUpdate();
            }
        }
    };

    private final CRPWearStateChangeListener wearStateChangeListener = new CRPWearStateChangeListener() {
        @Override
        public void onWearStateChange(boolean wearing) {
            Log.d(TAG, "onWearStateChange: " + wearing);
            emitWearState(wearing);
        }
    };

    private final CRPTrainingChangeListener trainingChangeListener = new CRPTrainingChangeListener() {
        // Resolves fetchSupportedWorkoutTypes with the type codes, nulls becoming 0; with no fetch
        // pending the list is only logged.
        @Override
        public void onSupportTrainingList(List<Integer> trainingList) {
            Log.d(TAG, "onSupportTrainingList size=" + (trainingList != null ? trainingList.size() : 0));
            if (supportTrainingPromise == null) {
                return;
            }
            Promise p = supportTrainingPromise;
            supportTrainingPromise = null;
            WritableArray types = Arguments.createArray();
            if (trainingList != null) {
                for (Integer type : trainingList) {
                    types.pushInt(type != null ? type : 0);
                }
            }
            WritableMap result = Arguments.createMap();
            result.putArray("types", types);
            p.resolve(result);
        }

        // Both overloads settle a pending queryWorkoutState with the enum name, or UNKNOWN for
        // null; this one passes -1, so no type key is written.
        @Override
        public void onTrainingState(CRPTrainingState state) {
            Log.d(TAG, "onTrainingState: " + state);
            resolveWorkoutStatePromise(state != null ? state.name() : "UNKNOWN");
        }

        @Override
        public void onTrainingState(int type, CRPTrainingState state) {
            Log.d(TAG, "onTrainingState type=" + type + " state=" + state);
            resolveWorkoutStatePromise(state != null ? state.name() : "UNKNOWN", type);
        }

        @Override
        public void onGoalsReached(CRPGoalsType goalsType) {
            Log.d(TAG, "onGoalsReached: " + goalsType);
        }

        // Null entries are skipped, and a null list resolves with an empty records array.
        @Override
        public void onHistoryTrainingChange(List<CRPHistoryTrainingInfo> trainingList) {
            Log.d(TAG, "onHistoryTrainingChange size=" + (trainingList != null ? trainingList.size() : 0));
            if (workoutHistoryPromise == null) {
                return;
            }
            if (workoutHistoryTimeoutRunnable != null) {
                mainHandler.removeCallbacks(workoutHistoryTimeoutRunnable);
                workoutHistoryTimeoutRunnable = null;
            }
            Promise p = workoutHistoryPromise;
            workoutHistoryPromise = null;
            WritableArray records = Arguments.createArray();
            if (trainingList != null) {
                for (CRPHistoryTrainingInfo item : trainingList) {
                    if (item != null) {
                        records.pushMap(historyTrainingToMap(item));
                    }
                }
            }
            WritableMap map = Arguments.createMap();
            map.putArray("records", records);
            p.resolve(map);
        }

        // Null info resolves with an empty map, matching the timeout result.
        @Override
        public void onTrainingChange(CRPTrainingInfo trainingInfo) {
            Log.d(TAG, "onTrainingChange: " + trainingInfo);
            if (workoutDetailPromise == null) {
                return;
            }
            if (workoutDetailTimeoutRunnable != null) {
                mainHandler.removeCallbacks(workoutDetailTimeoutRunnable);
                workoutDetailTimeoutRunnable = null;
            }
            Promise p = workoutDetailPromise;
            workoutDetailPromise = null;
            p.resolve(trainingInfoToMap(trainingInfo));
        }

        // Session values are sent as doubles, with nulls as 0.
        @Override
        public void onHistoryDailyTrainingChange(List<Long> trainingList) {
            Log.d(TAG, "onHistoryDailyTrainingChange size=" + (trainingList != null ? trainingList.size() : 0));
            if (dailyWorkoutPromise == null) {
                return;
            }
            if (dailyWorkoutTimeoutRunnable != null) {
                mainHandler.removeCallbacks(dailyWorkoutTimeoutRunnable);
                dailyWorkoutTimeoutRunnable = null;
            }
            Promise p = dailyWorkoutPromise;
            dailyWorkoutPromise = null;
            WritableArray sessions = Arguments.createArray();
            if (trainingList != null) {
                for (Long start : trainingList) {
                    sessions.pushDouble(start != null ? start : 0d);
                }
            }
            WritableMap map = Arguments.createMap();
            map.putArray("sessions", sessions);
            p.resolve(map);
        }

        // Null info resolves with an empty map, matching the timeout result.
        @Override
        public void onDailyTrainingChange(CRPDailyTrainingInfo dailyTrainingInfo) {
            Log.d(TAG, "onDailyTrainingChange: " + dailyTrainingInfo);
            if (dailyWorkoutDetailPromise == null) {
                return;
            }
            if (dailyWorkoutDetailTimeoutRunnable != null) {
                mainHandler.removeCallbacks(dailyWorkoutDetailTimeoutRunnable);
                dailyWorkoutDetailTimeoutRunnable = null;
            }
            Promise p = dailyWorkoutDetailPromise;
            dailyWorkoutDetailPromise = null;
            p.resolve(dailyTrainingToMap(dailyTrainingInfo));
        }
    };

    /**
     * Maps the SDK upgrade stages to onOtaProgress events with fixed percents 0, 20, 25, 30 and
     * 35, then the SDK's progress, then 100. The three end callbacks clear otaInProgress, cancel
     * the 10 minute timeout and settle the startFirmwareUpgrade promise.
     */
    private final CRPOtaListener otaListener = new CRPOtaListener() {
        @Override
        public void onDownloadStarting() {
            otaInProgress = true;
            emitOtaEvent("download_start", 0, "正在下载固件", null);
        }

        @Override
        public void onDownloadComplete() {
            emitOtaEvent("download_complete", 20, "固件下载完成", null);
        }

        @Override
        public void onBootloadStarting() {
            emitOtaEvent("bootload_start", 25, "准备刷写", null);
        }

        @Override
        public void onBootloadComplete() {
            emitOtaEvent("bootload_complete", 30, "刷写准备完成", null);
        }

        @Override
        public void onProgressStarting() {
            emitOtaEvent("progress_start", 35, "开始升级", null);
        }

        // percent is the SDK's progress value as given; speed is not passed on.
        @Override
        public void onProgressChanged(int progress, float speed) {
            emitOtaEvent("progress", progress, "升级中", null);
        }

        // Only completion clears hasNewFirmware and the stored new-firmware info; abort and error
        // keep them.
        @Override
        public void onCompleted() {
            otaInProgress = false;
            hasNewFirmware = false;
            pendingNewFirmwareInfo = null;
            emitOtaEvent("completed", 100, "升级完成", null);
            if (startOtaTimeoutRunnable != null) {
                mainHandler.removeCallbacks(startOtaTimeoutRunnable);
                startOtaTimeoutRunnable = null;
            }
            Promise p = startOtaPromise;
            startOtaPromise = null;
            if (p != null) {
                p.resolve(true);
            }
        }

        @Override
        public void onAborted() {
            otaInProgress = false;
            emitOtaEvent("aborted", 0, "升级已取消", null);
            if (startOtaTimeoutRunnable != null) {
                mainHandler.removeCallbacks(startOtaTimeoutRunnable);
                startOtaTimeoutRunnable = null;
            }
            Promise p = startOtaPromise;
            startOtaPromise = null;
            if (p != null) {
                p.reject("OTA_ABORTED", "Firmware upgrade aborted");
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            otaInProgress = false;
            emitOtaEvent("error", 0, errorMsg, String.valueOf(errorCode));
            if (startOtaTimeoutRunnable != null) {
                mainHandler.removeCallbacks(startOtaTimeoutRunnable);
                startOtaTimeoutRunnable = null;
            }
            Promise p = startOtaPromise;
            startOtaPromise = null;
            if (p != null) {
                p.reject("OTA_ERROR", errorMsg != null ? errorMsg : ("code=" + errorCode));
            }
        }
    };

    /**
     * Action details and blood pressure only log; no state or event depends on them.
     */
    private final CRPActionDetailsListener actionDetailsListener = new CRPActionDetailsListener() {
        @Override
        public void onActionDetails(CRPActionDetailsInfo actionDetailsInfo) {
            Log.d(TAG, "onActionDetails: " + actionDetailsInfo);
        }
    };

    private final CRPBloodPressureChangeListener bloodPressureChangeListener = new CRPBloodPressureChangeListener() {
        @Override
        public void onBloodPressureChange(int sbp, int dbp) {
            Log.d(TAG, "onBloodPressureChange: sbp=" + sbp + " dbp=" + dbp);
        }
    };

    /**
     * Each of the three query answers updates its field and resolves a pending getGoMoreInfo with
     * the combined snapshot; the key write result is only logged.
     */
    private final CRPGomoreListener gomoreListener = new CRPGomoreListener() {
        @Override
        public void onSupportGomore(boolean isSupport, int type) {
            Log.i(TAG, "onSupportGomore supported=" + isSupport + " type=" + type);
            gomoreSupported = isSupport;
            gomoreType = type;
            maybeResolveGoMoreInfoPromise();
        }

        @Override
        public void onSavedKey(boolean isSavedKey) {
            Log.i(TAG, "onSavedKey: " + isSavedKey);
            gomoreKeySaved = isSavedKey;
            maybeResolveGoMoreInfoPromise();
        }

        @Override
        public void onEUID(String euid) {
            Log.i(TAG, "onEUID: " + euid);
            gomoreEuid = euid != null ? euid : "";
            maybeResolveGoMoreInfoPromise();
        }

        @Override
        public void onWriteKeyResult(boolean isSuccess) {
            Log.i(TAG, "onWriteKeyResult: " + isSuccess);
        }
    };

    /**
     * Called from every onBattery, including those caused by the handshake or a refresh, so a
     * pending queryBattery settles with whichever battery answer arrives first.
     */
    private void resolveBatteryPromise(int battery) {
        if (batteryTimeoutRunnable != null) {
            mainHandler.removeCallbacks(batteryTimeoutRunnable);
            batteryTimeoutRunnable = null;
        }
        Promise p = batteryPromise;
        batteryPromise = null;
        if (p == null) {
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("battery", battery);
        map.putBoolean("charging", false);
        p.resolve(map);
    }

    /**
     * Called from every onCurrentSteps, including those caused by a refresh, so a pending
     * syncSteps takes the first steps answer.
     */
    private void resolveStepsPromise(CRPStepsInfo stepsInfo) {
        if (stepsTimeoutRunnable != null) {
            mainHandler.removeCallbacks(stepsTimeoutRunnable);
            stepsTimeoutRunnable = null;
        }
        Promise p = stepsPromise;
        stepsPromise = null;
        if (p == null) {
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("steps", stepsInfo.getSteps());
        map.putInt("distance", stepsInfo.getDistance());
        map.putInt("calories", stepsInfo.getCalories());
        p.resolve(map);
    }

    /**
     * Final step of syncSleep, from the debounce or the 12 s timeout. It emits the batch event,
     * then takes as primary the candidate with the latest end time, so of nights ending at 07:00
     * one day and 06:30 the next, the 06:30 one wins, and resolves with its five totals plus every
     * candidate as history. Candidates stay in the list until the next syncSleep resets them.
     */
    private void resolveSleepPromise(CRPSleepInfo sleepInfo) {
        if (sleepTimeoutRunnable != null) {
            mainHandler.removeCallbacks(sleepTimeoutRunnable);
            sleepTimeoutRunnable = null;
        }
        if (sleepCompleteRunnable != null) {
            mainHandler.removeCallbacks(sleepCompleteRunnable);
            sleepCompleteRunnable = null;
        }
        Promise p = sleepPromise;
        sleepPromise = null;
        if (p == null) {
            return;
        }
        emitSleepNightBatch();
        Log.i(TAG, "sleep resolve: pending count=" + pendingSleepNights.size());
        // Logging only; it does not change the candidates.
        for (int debugIdx = 0; debugIdx < pendingSleepNights.size(); debugIdx++) {
            WritableMap night = pendingSleepNights.get(debugIdx);
            long sleepDayMs = night.hasKey("sleepDayMs") ? (long) night.getDouble("sleepDayMs") : 0L;
            long startTimeMs = night.hasKey("startTimeMs") ? (long) night.getDouble("startTimeMs") : 0L;
            long endTimeMs = night.hasKey("endTimeMs") ? (long) night.getDouble("endTimeMs") : 0L;
            Log.i(TAG, "sleep resolve candidate #" + debugIdx
                + ": total=" + night.getInt("totalMinutes")
                + ", sleepDayMs=" + sleepDayMs
                + ", startTimeMs=" + startTimeMs
                + ", endTimeMs=" + endTimeMs);
        }
        WritableMap primary = null;
        long latestEndMs = 0L;
        for (WritableMap night : pendingSleepNights) {
            long endMs = night.hasKey("endTimeMs") ? (long) night.getDouble("endTimeMs") : 0L;
            // A candidate without endTimeMs counts as 0 and can never be primary, so when none has
            // an end time the fallback path below is used.
            if (endMs > latestEndMs) {
                latestEndMs = endMs;
                primary = night;
            }
        }
        CRPSleepInfo fallbackInfo = null;
        if (primary == null) {
            // Both callers pass bestSleepInfo, so the fallback is the candidate with the most
            // effective minutes, used only when its SDK total is positive.
            fallbackInfo = sleepInfo != null ? sleepInfo : bestSleepInfo;
        }
        WritableMap map = Arguments.createMap();
        if (primary != null) {
            map.putInt("totalMinutes", primary.getInt("totalMinutes"));
            map.putInt("deepMinutes", primary.getInt("deepMinutes"));
            map.putInt("lightMinutes", primary.getInt("lightMinutes"));
            map.putInt("remMinutes", primary.getInt("remMinutes"));
            map.putInt("awakeMinutes", primary.getInt("awakeMinutes"));
        } else if (fallbackInfo != null && fallbackInfo.getTotalTime() > 0) {
            map.putInt("totalMinutes", fallbackInfo.getTotalTime());
            map.putInt("deepMinutes", fallbackInfo.getDeepTime());
            map.putInt("lightMinutes", fallbackInfo.getLightTime());
            map.putInt("remMinutes", fallbackInfo.getRemTime());
            map.putInt("awakeMinutes", fallbackInfo.getAwakeTime());
        } else {
            map.putInt("totalMinutes", 0);
            map.putInt("deepMinutes", 0);
            map.putInt("lightMinutes", 0);
            map.putInt("remMinutes", 0);
            map.putInt("awakeMinutes", 0);
        }
        if (!pendingSleepNights.isEmpty()) {
            WritableArray history = Arguments.createArray();
            for (WritableMap night : pendingSleepNights) {
                history.pushMap(copySleepNightMap(night));
            }
            map.putArray("history", history);
        }
        p.resolve(map);
    }

    /**
     * Shared by a final reading and by the timeout's realtime fallback: it clears the flag and
     * timeout, takes the promise, stops device measuring and resolves with null, the value having
     * already gone out in an onVitalsUpdate event. The stop command is sent only when a promise
     * was pending.
     */
    private void completeHeartRateMeasure(int heartRate) {
        hrMeasureActive = false;
        if (hrMeasureTimeoutRunnable != null) {
            mainHandler.removeCallbacks(hrMeasureTimeoutRunnable);
            hrMeasureTimeoutRunnable = null;
        }
        Promise p = hrMeasurePromise;
        hrMeasurePromise = null;
        if (p == null) {
            return;
        }
        if (bleConnection != null) {
            try {
                bleConnection.stopMeasureHeartRate();
            } catch (Exception e) {
                Log.w(TAG, "stopMeasureHeartRate", e);
            }
        }
        p.resolve(null);
    }

    /**
     * Same as completeHeartRateMeasure; the SpO2 value has already been sent as a measured event,
     * so the promise resolves with null.
     */
    private void completeSpO2Measure() {
        spo2MeasureActive = false;
        if (spo2MeasureTimeoutRunnable != null) {
            mainHandler.removeCallbacks(spo2MeasureTimeoutRunnable);
            spo2MeasureTimeoutRunnable = null;
        }
        Promise p = spo2MeasurePromise;
        spo2MeasurePromise = null;
        if (p == null) {
            return;
        }
        if (bleConnection != null) {
            try {
                bleConnection.stopMeasureBloodOxygen();
            } catch (Exception e) {
                Log.w(TAG, "stopMeasureBloodOxygen", e);
            }
        }
        p.resolve(null);
    }

    /**
     * Unlike heart rate and SpO2, this resolves with the stress value itself.
     */
    private void completeStressMeasure() {
        stressMeasureActive = false;
        if (stressMeasureTimeoutRunnable != null) {
            mainHandler.removeCallbacks(stressMeasureTimeoutRunnable);
            stressMeasureTimeoutRunnable = null;
        }
        Promise p = stressMeasurePromise;
        stressMeasurePromise = null;
        if (p == null) {
            return;
        }
        if (bleConnection != null) {
            try {
                bleConnection.stopMeasureStress();
            } catch (Exception e) {
                Log.w(TAG, "stopMeasureStress", e);
            }
        }
        WritableMap map = Arguments.createMap();
        map.putInt("stress", cachedStress);
        p.resolve(map);
    }

    /**
     * Resolves with the measured temperature in a map, like the stress measurement.
     */
    private void completeTempMeasure() {
        tempMeasureActive = false;
        if (tempMeasureTimeoutRunnable != null) {
            mainHandler.removeCallbacks(tempMeasureTimeoutRunnable);
            tempMeasureTimeoutRunnable = null;
        }
        Promise p = tempMeasurePromise;
        tempMeasurePromise = null;
        if (p == null) {
            return;
        }
        if (bleConnection != null) {
            try {
                bleConnection.stopMeasureTemp();
            } catch (Exception e) {
                Log.w(TAG, "stopMeasureTemp", e);
            }
        }
        WritableMap map = Arguments.createMap();
        map.putDouble("temperature", cachedTemp);
        p.resolve(map);
    }

    private void resolveWorkoutStatePromise(String state) {
        resolveWorkoutStatePromise(state, -1);
    }

    /**
     * trainingType -1 means the state came from the overload without a type, so the type key is
     * left out.
     */
    private void resolveWorkoutStatePromise(String state, int trainingType) {
        if (workoutStateTimeoutRunnable != null) {
            mainHandler.removeCallbacks(workoutStateTimeoutRunnable);
            workoutStateTimeoutRunnable = null;
        }
        Promise p = workoutStatePromise;
        workoutStatePromise = null;
        if (p == null) {
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putString("state", state);
        if (trainingType >= 0) {
            map.putInt("type", trainingType);
        }
        p.resolve(map);
    }

    /**
     * Tears down the session: rejects any pending connect with Disconnected, zeroes cached
     * readings, resolves a pending refresh, resets the gomore fields and resolves a pending info
     * query with that reset snapshot, then closes the connection before disconnecting the device.
     * Other pending promises such as sleep, measurements, histories, workouts and OTA keep their
     * own timeouts.
     */
    private void disconnectInternal() {
        resolveConnectPromise(false, "Disconnected");
        resetCachedVitalsForNewSession();
        resolveRefreshBandDataPromise();
        gomoreSupported = false;
        gomoreType = 0;
        gomoreKeySaved = false;
        gomoreEuid = "";
        if (goMoreInfoPromise != null) {
            Promise p = goMoreInfoPromise;
            goMoreInfoPromise = null;
            p.resolve(buildGoMoreInfoMap());
        }
        if (bleConnection != null) {
            try {
                bleConnection.close();
            } catch (Exception e) {
                Log.w(TAG, "close connection", e);
            }
            bleConnection = null;
        }
        if (bleDevice != null) {
            try {
                bleDevice.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "disconnect device", e);
            }
        }
        bleDevice = null;
        connectedMac = "";
    }

    /**
     * Creates the client if needed and resolves true; scanning and connecting also create the
     * client on demand, so this call is not a prerequisite for them.
     */
    @ReactMethod
    public void init(String appKey, Promise promise) {
        mainHandler.post(() -> {
            try {
                ensureBleClient();
                isInit = true;
                Log.i(TAG, "CRP SDK initialized");
                promise.resolve(true);
            } catch (Exception e) {
                Log.e(TAG, "init failed", e);
                promise.reject("INIT_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Cancels any running scan and clears the seen-MAC set, so devices from an earlier scan are
     * reported again, while scanPlatformByMac is kept. The duration is raised to at least 1000 ms,
     * and the promise resolves once scanning has been requested, with devices arriving as
     * onScanResult events.
     */
    @ReactMethod
    public void startScan(int duration, Promise promise) {
        mainHandler.post(() -> {
            try {
                ensureBleClient();
                stopScanInternal();
                seenScanAddresses.clear();
                long period = Math.max(duration, 1000);
                Log.i(TAG, "startScan period=" + period + "ms");
                isScanning = bleClient.scanDevice(new CRPScanCallback() {
                    @Override
                    public void onScanning(CRPScanDevice scanDevice) {
                        emitScanDevice(scanDevice);
                    }

                    @Override
                    public void onScanComplete(List<CRPScanDevice> scanDeviceList) {
                        Log.i(TAG, "scan complete, seen=" + seenScanAddresses.size()
                            + " sdkList=" + (scanDeviceList != null ? scanDeviceList.size() : 0));
                        isScanning = false;
                    }
                }, period);
                promise.resolve(null);
            } catch (Exception e) {
                Log.e(TAG, "startScan failed", e);
                promise.reject("SCAN_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void stopScan(Promise promise) {
        mainHandler.post(() -> {
            try {
                stopScanInternal();
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("STOP_SCAN_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Normalizes the MAC and returns at once if that device is already connected; otherwise it
     * tears down any earlier device or pending connect, records the target and its scan platform,
     * parks the promise and resets cached readings. The SDK connect runs 400 ms later, and the
     * promise settles on STATE_CONNECTED, on STATE_DISCONNECTED after a connecting state, on a
     * failure in the delayed step, or after 30 s.
     */
    @ReactMethod
    public void connect(String mac, Promise promise) {
        mainHandler.post(() -> {
            try {
                ensureBleClient();
                stopScanInternal();
                String target = normalizeMac(mac);
                if (target.isEmpty()) {
                    promise.reject("INVALID_MAC", "MAC address required");
                    return;
                }
                if (bleDevice != null && bleDevice.isConnected()
                    && target.equals(connectedMac)) {
                    emitConnectionState(true, connectedMac, null);
                    promise.resolve(true);
                    return;
                }
                // disconnectInternal rejects a still-pending earlier connect with Disconnected
                // before this call's promise takes its place.
                if (bleDevice != null || connectPromise != null) {
                    disconnectInternal();
                }
                connectedMac = target;
                updateConnectedOtaMcuFromScan();
                connectPromise = promise;
                connectInProgress = true;
                sawConnectingState = false;

                resetCachedVitalsForNewSession();

                mainHandler.postDelayed(() -> {
                    try {
                        // A null client, an unknown device or a null connection each reject
                        // through resolveConnectPromise, which also clears the progress flags.
                        if (bleClient == null) {
                            resolveConnectPromise(false, "SDK not initialized");
                            return;
                        }
                        bleDevice = bleClient.getBleDevice(connectedMac);
                        if (bleDevice == null) {
                            resolveConnectPromise(false, "Device not found: " + connectedMac);
                            return;
                        }
                        Log.i(TAG, "connect start mac=" + connectedMac
                            + " name=" + bleDevice.getName());
                        bleConnection = bleDevice.connect();
                        if (bleConnection == null) {
                            resolveConnectPromise(false, "CRPBleDevice.connect returned null");
                            return;
                        }
                        setupConnectionListeners(bleConnection);

                        // The null check makes the timeout do nothing once the connect has already
                        // settled.
                        connectTimeoutRunnable = () -> {
                            if (connectPromise != null) {
                                resolveConnectPromise(false, "Connection timeout");
                            }
                        };
                        mainHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);
                    } catch (Exception e) {
                        Log.e(TAG, "connect failed", e);
                        resolveConnectPromise(false, e.getMessage());
                    }
                }, 400);
            } catch (Exception e) {
                // Only the outer posting step reaches this catch; failures in the delayed step go
                // through resolveConnectPromise instead.
                Log.e(TAG, "connect failed", e);
                connectPromise = null;
                promise.reject("CONNECT_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Emits a disconnected state without a mac key and resolves, even when nothing was connected.
     */
    @ReactMethod
    public void disconnect(Promise promise) {
        mainHandler.post(() -> {
            try {
                disconnectInternal();
                emitConnectionState(false, null, null);
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("DISCONNECT_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Asks the device object rather than bleConnection, so the answer is false once
     * disconnectInternal has cleared bleDevice.
     */
    @ReactMethod
    public void isConnected(Promise promise) {
        mainHandler.post(() -> promise.resolve(bleDevice != null && bleDevice.isConnected()));
    }

    /**
     * Resolves as soon as the command is sent, without waiting for any device acknowledgement.
     */
    @ReactMethod
    public void syncTime(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                bleConnection.syncTime();
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("SYNC_TIME_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Without a connection, or with a positive cached level, it resolves at once from the cache,
     * so calls after the first reading do not reach the device. Otherwise it re-attaches
     * batteryListener, queries, and resolves with onBattery's value or, after 20 s, with the
     * cache, possibly 0; it never rejects on timeout.
     */
    @ReactMethod
    public void queryBattery(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("battery", cachedBattery);
                    map.putBoolean("charging", false);
                    promise.resolve(map);
                    return;
                }
                if (cachedBattery > 0) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("battery", cachedBattery);
                    map.putBoolean("charging", false);
                    promise.resolve(map);
                    return;
                }
                if (batteryPromise != null) {
                    promise.reject("BUSY", "Battery query in progress");
                    return;
                }
                batteryPromise = promise;
                bleConnection.setBatteryListener(batteryListener);
                bleConnection.queryBattery();
                batteryTimeoutRunnable = () -> {
                    Promise p = batteryPromise;
                    batteryPromise = null;
                    if (p != null) {
                        WritableMap map = Arguments.createMap();
                        map.putInt("battery", cachedBattery);
                        map.putBoolean("charging", false);
                        p.resolve(map);
                    }
                };
                mainHandler.postDelayed(batteryTimeoutRunnable, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                promise.reject("BATTERY_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Resolves with onCurrentSteps' steps, distance and calories, or after 20 s with the cached
     * steps and zero distance and calories.
     */
    @ReactMethod
    public void syncSteps(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (stepsPromise != null) {
                    promise.reject("BUSY", "Steps sync in progress");
                    return;
                }
                stepsPromise = promise;
                bleConnection.queryCurrentSteps();
                stepsTimeoutRunnable = () -> {
                    Promise p = stepsPromise;
                    stepsPromise = null;
                    if (p != null) {
                        WritableMap map = Arguments.createMap();
                        map.putInt("steps", cachedSteps);
                        map.putInt("distance", 0);
                        map.putInt("calories", 0);
                        p.resolve(map);
                    }
                };
                mainHandler.postDelayed(stepsTimeoutRunnable, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                stepsPromise = null;
                promise.reject("STEPS_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Clears earlier sleep candidates, queries today and yesterday, and resolves through the
     * debounce once both day answers and any outstanding per-record info answers are in, or after
     * 12 s with whatever was collected; once started it never rejects.
     */
    @ReactMethod
    public void syncSleep(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (sleepPromise != null) {
                    promise.reject("BUSY", "Sleep sync in progress");
                    return;
                }
                sleepPromise = promise;
                beginSleepSyncQueries();
                sleepTimeoutRunnable = () -> resolveSleepPromise(bestSleepInfo);
                mainHandler.postDelayed(sleepTimeoutRunnable, SLEEP_SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                sleepPromise = null;
                promise.reject("SLEEP_FAIL", e.getMessage());
            }
        });
    }

    // ---- 单次实时测量：由手环实时回调完成并通过 promise 返回 ----

    @ReactMethod
    public void measureHeartRate(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (hrMeasurePromise != null) {
                    promise.reject("BUSY", "Heart rate measure in progress");
                    return;
                }
                // Zeroing cachedHeartRate and lastRealtimeHeartRate before starting means only
                // readings from this run count. The promise resolves with null after a final
                // reading or, at the 75 s timeout, a realtime one, and rejects with
                // MEASURE_TIMEOUT if neither arrived.
                hrMeasureActive = true;
                lastRealtimeHeartRate.set(0);
                cachedHeartRate = 0;
                hrMeasurePromise = promise;
                bleConnection.startMeasureHeartRate();
                hrMeasureTimeoutRunnable = () -> {
                    // Falls back to the last realtime value, so a 68 bpm realtime reading at 40 s
                    // with no final reading resolves at 75 s with 68 sent as a measured update.
                    int partialHeartRate = lastRealtimeHeartRate.get();
                    if (partialHeartRate > 0) {
                        cachedHeartRate = partialHeartRate;
                        emitMeasureVitalsUpdate();
                        completeHeartRateMeasure(partialHeartRate);
                        return;
                    }
                    hrMeasureActive = false;
                    Promise p = hrMeasurePromise;
                    hrMeasurePromise = null;
                    if (p != null) {
                        if (bleConnection != null) {
                            try { bleConnection.stopMeasureHeartRate(); } catch (Exception ignored) {}
                        }
                        p.reject("MEASURE_TIMEOUT", "Heart rate measure timeout");
                    }
                };
                mainHandler.postDelayed(hrMeasureTimeoutRunnable, MEASURE_TIMEOUT_MS);
            } catch (Exception e) {
                hrMeasurePromise = null;
                promise.reject("MEASURE_FAIL", e.getMessage());
            }
        });
    }

    /**
     * cachedSpO2 is zeroed first, so the timeout resolves only if a reading arrived during this
     * run and rejects with MEASURE_TIMEOUT otherwise; in both cases the device measurement is
     * stopped first.
     */
    @ReactMethod
    public void measureSpO2(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (spo2MeasurePromise != null) {
                    promise.reject("BUSY", "SpO2 measure in progress");
                    return;
                }
                spo2MeasureActive = true;
                cachedSpO2 = 0;
                spo2MeasurePromise = promise;
                bleConnection.startMeasureBloodOxygen();
                spo2MeasureTimeoutRunnable = () -> {
                    spo2MeasureActive = false;
                    Promise p = spo2MeasurePromise;
                    spo2MeasurePromise = null;
                    if (p != null) {
                        if (bleConnection != null) {
                            try { bleConnection.stopMeasureBloodOxygen(); } catch (Exception ignored) {}
                        }
                        if (cachedSpO2 > 0) {
                            p.resolve(null);
                        } else {
                            p.reject("MEASURE_TIMEOUT", "SpO2 measure timeout");
                        }
                    }
                };
                mainHandler.postDelayed(spo2MeasureTimeoutRunnable, MEASURE_TIMEOUT_MS);
            } catch (Exception e) {
                spo2MeasurePromise = null;
                promise.reject("MEASURE_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Only the keys present are changed; the values persist across connections and are sent now
     * when connected and again at each handshake.
     */
    @ReactMethod
    public void setUserInfo(ReadableMap userInfo, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (userInfo.hasKey("height")) {
                    pendingUserHeight = userInfo.getInt("height");
                }
                if (userInfo.hasKey("weight")) {
                    pendingUserWeight = userInfo.getInt("weight");
                }
                if (userInfo.hasKey("age")) {
                    pendingUserAge = userInfo.getInt("age");
                }
                if (userInfo.hasKey("gender")) {
                    pendingUserGender = userInfo.getInt("gender");
                }
                if (userInfo.hasKey("stepsLength")) {
                    pendingUserStepsLength = userInfo.getInt("stepsLength");
                }
                if (bleConnection != null) {
                    bleConnection.sendUserInfo(buildUserInfo());
                }
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("SET_USER_INFO_FAIL", e.getMessage());
            }
        });
    }

    /**
     * A second caller during a refresh gets the current snapshot at once instead of BUSY.
     * Otherwise the staggered queries go out and the promise resolves after answers stop for 800
     * ms, on disconnect, or at 25 s, each path resolving with the cached snapshot.
     */
    @ReactMethod
    public void refreshBandData(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (refreshBandDataPromise != null) {
                    promise.resolve(buildBandDataSnapshot());
                    return;
                }
                refreshBandDataPromise = promise;
                beginRefreshBandDataQueries();
                refreshBandDataTimeoutRunnable = this::resolveRefreshBandDataPromise;
                mainHandler.postDelayed(refreshBandDataTimeoutRunnable, REFRESH_BAND_DATA_TIMEOUT_MS);
            } catch (Exception e) {
                refreshBandDataPromise = null;
                promise.reject("REFRESH_FAIL", e.getMessage());
            }
        });
    }

    // ---- 定时监测（CRP SDK timing API） ----
    @ReactMethod
    public void setTimingMonitor(String type, boolean enabled, int intervalMinutes, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                // Zero or negative intervals fall back to TIMING_MONITOR_INTERVAL; temperature
                // ignores the interval, but it is still echoed back in the result.
                int interval = intervalMinutes > 0 ? intervalMinutes : TIMING_MONITOR_INTERVAL;
                // Blood oxygen and temperature each accept two names; a null type throws in the
                // string switch and is rejected as TIMING_MONITOR_FAIL by the catch.
                switch (type) {
                    case "heartRate":
                        if (enabled) {
                            bleConnection.enableTimingHeartRate(interval);
                        } else {
                            bleConnection.disableTimingHeartRate();
                        }
                        timingHrEnabled = enabled;
                        break;
                    case "spo2":
                    case "bloodOxygen":
                        if (enabled) {
                            bleConnection.enableTimingBloodOxygen(interval);
                        } else {
                            bleConnection.disableTimingBloodOxygen();
                        }
                        timingSpO2Enabled = enabled;
                        break;
                    case "hrv":
                        if (enabled) {
                            bleConnection.enableTimingHrv(interval);
                        } else {
                            bleConnection.disableTimingHrv();
                        }
                        timingHrvEnabled = enabled;
                        break;
                    case "stress":
                        if (enabled) {
                            bleConnection.enableTimingStress(interval);
                        } else {
                            bleConnection.disableTimingStress();
                        }
                        timingStressEnabled = enabled;
                        break;
                    case "temp":
                    case "temperature":
                        if (enabled) {
                            bleConnection.enableTimingTemp();
                        } else {
                            bleConnection.disableTimingTemp();
                        }
                        timingTempEnabled = enabled;
                        break;
                    default:
                        promise.reject("INVALID_TYPE", "Unknown monitor type: " + type);
                        return;
                }
                WritableMap result = Arguments.createMap();
                result.putString("type", type);
                result.putBoolean("enabled", enabled);
                result.putInt("interval", interval);
                promise.resolve(result);
            } catch (Exception e) {
                promise.reject("TIMING_MONITOR_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Reports the flags last set by this module rather than querying the device; disconnect leaves
     * them unchanged.
     */
    @ReactMethod
    public void getTimingMonitorState(Promise promise) {
        mainHandler.post(() -> {
            WritableMap map = Arguments.createMap();
            map.putBoolean("heartRate", timingHrEnabled);
            map.putBoolean("bloodOxygen", timingSpO2Enabled);
            map.putBoolean("hrv", timingHrvEnabled);
            map.putBoolean("stress", timingStressEnabled);
            map.putBoolean("temp", timingTempEnabled);
            promise.resolve(map);
        });
    }

    /**
     * Resolves with the series from onTimingHeartRate or, after 15 s, an empty today series; while
     * this is pending, timing callbacks go to the promise instead of updating the cached heart
     * rate. The day in the result is the one the device answered for.
     */
    @ReactMethod
    public void fetchTimingHeartRateHistory(String day, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (hrHistoryPromise != null) {
                    promise.reject("BUSY", "Heart rate history fetch in progress");
                    return;
                }
                hrHistoryPromise = promise;
                bleConnection.queryHistoryTimingHeartRate(parseHistoryDay(day));
                hrHistoryTimeoutRunnable = () -> resolveHrHistoryPromise(null);
                mainHandler.postDelayed(hrHistoryTimeoutRunnable, HISTORY_FETCH_TIMEOUT_MS);
            } catch (Exception e) {
                hrHistoryPromise = null;
                promise.reject("FETCH_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Same pattern as the heart-rate history fetch, answered by onTimingBloodOxygen.
     */
    @ReactMethod
    public void fetchTimingSpO2History(String day, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (spo2HistoryPromise != null) {
                    promise.reject("BUSY", "SpO2 history fetch in progress");
                    return;
                }
                spo2HistoryPromise = promise;
                bleConnection.queryHistoryTimingBloodOxygen(parseHistoryDay(day));
                spo2HistoryTimeoutRunnable = () -> resolveSpO2HistoryPromise(null);
                mainHandler.postDelayed(spo2HistoryTimeoutRunnable, HISTORY_FETCH_TIMEOUT_MS);
            } catch (Exception e) {
                spo2HistoryPromise = null;
                promise.reject("FETCH_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Same pattern as the heart-rate history fetch, answered by onTimingHrv.
     */
    @ReactMethod
    public void fetchTimingHrvHistory(String day, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (hrvHistoryPromise != null) {
                    promise.reject("BUSY", "HRV history fetch in progress");
                    return;
                }
                hrvHistoryPromise = promise;
                bleConnection.queryHistoryTimingHrv(parseHistoryDay(day));
                hrvHistoryTimeoutRunnable = () -> resolveHrvHistoryPromise(null);
                mainHandler.postDelayed(hrvHistoryTimeoutRunnable, HISTORY_FETCH_TIMEOUT_MS);
            } catch (Exception e) {
                hrvHistoryPromise = null;
                promise.reject("FETCH_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Same pattern as the heart-rate history fetch, answered by onTimingStress.
     */
    @ReactMethod
    public void fetchTimingStressHistory(String day, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (stressHistoryPromise != null) {
                    promise.reject("BUSY", "Stress history fetch in progress");
                    return;
                }
                stressHistoryPromise = promise;
                bleConnection.queryHistoryTimingStress(parseHistoryDay(day));
                stressHistoryTimeoutRunnable = () -> resolveStressHistoryPromise(null);
                mainHandler.postDelayed(stressHistoryTimeoutRunnable, HISTORY_FETCH_TIMEOUT_MS);
            } catch (Exception e) {
                stressHistoryPromise = null;
                promise.reject("FETCH_FAIL", e.getMessage());
            }
        });
    }

    /**
     * Same pattern as the heart-rate history fetch, answered by onHistoryTempChange with float
     * values.
     */
    @ReactMethod
    public void fetchTimingTempHistory(String day, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (tempHistoryPromise != null) {
                    promise.reject("BUSY", "Temperature history fetch in progress");
                    return;
                }
                tempHistoryPromise = promise;
                bleConnection.queryHistoryTemp(parseHistoryDay(day));
                tempHistoryTimeoutRunnable = () -> resolveTempHistoryPromise(null);
                mainHandler.postDelayed(tempHistoryTimeoutRunnable, HISTORY_FETCH_TIMEOUT_MS);
            } catch (Exception e) {
                tempHistoryPromise = null;
                promise.reject("FETCH_FAIL", e.getMessage());
            }
        });
    }

    // ---- GoMore ----
    @ReactMethod
    public void getGoMoreInfo(Promise promise) {
        // Without a connection it resolves the current fields, which disconnect has reset.
        // Otherwise it queries and resolves on the first gomore callback, or after 15 s with
        // whatever fields are set.
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.resolve(buildGoMoreInfoMap());
                    return;
                }
                if (goMoreInfoPromise != null) {
                    promise.reject("BUSY", "GoMore info query in progress");
                    return;
                }
                goMoreInfoPromise = promise;
                queryGoMoreInfoAsync();
                mainHandler.postDelayed(() -> {
                    if (goMoreInfoPromise != null) {
                        maybeResolveGoMoreInfoPromise();
                    }
                }, HISTORY_FETCH_TIMEOUT_MS);
            } catch (Exception e) {
                goMoreInfoPromise = null;
                promise.reject("GOMORE_FAIL", e.getMessage());
            }
        });
    }

    // ---- 单次实时测量 压力 / 体温 ----
    @ReactMethod
    public void measureStress(Promise promise) {
        // stressMeasureActive makes onStressChange treat the next positive value as the result and
        // keeps timing data from overwriting it. The promise resolves with {stress} from that
        // callback or, at 75 s, from a positive cachedStress, and otherwise rejects with
        // MEASURE_TIMEOUT.
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (stressMeasurePromise != null) {
                    promise.reject("BUSY", "Stress measure in progress");
                    return;
                }
                stressMeasureActive = true;
                cachedStress = 0;
                stressMeasurePromise = promise;
                bleConnection.startMeasureStress();
                stressMeasureTimeoutRunnable = () -> {
                    stressMeasureActive = false;
                    Promise p = stressMeasurePromise;
                    stressMeasurePromise = null;
                    if (p != null) {
                        if (bleConnection != null) {
                            try { bleConnection.stopMeasureStress(); } catch (Exception ignored) {}
                        }
                        if (cachedStress > 0) {
                            WritableMap map = Arguments.createMap();
                            map.putInt("stress", cachedStress);
                            p.resolve(map);
                        } else {
                            p.reject("MEASURE_TIMEOUT", "Stress measure timeout");
                        }
                    }
                };
                mainHandler.postDelayed(stressMeasureTimeoutRunnable, MEASURE_TIMEOUT_MS);
            } catch (Exception e) {
                stressMeasurePromise = null;
                promise.reject("MEASURE_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void measureTemperature(Promise promise) {
        // Same flow as measureStress, with onMeasureComplete supplying the reading and
        // {temperature} as the result.
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (tempMeasurePromise != null) {
                    promise.reject("BUSY", "Temperature measure in progress");
                    return;
                }
                tempMeasureActive = true;
                cachedTemp = 0f;
                tempMeasurePromise = promise;
                bleConnection.startMeasureTemp();
                tempMeasureTimeoutRunnable = () -> {
                    tempMeasureActive = false;
                    Promise p = tempMeasurePromise;
                    tempMeasurePromise = null;
                    if (p != null) {
                        if (bleConnection != null) {
                            try { bleConnection.stopMeasureTemp(); } catch (Exception ignored) {}
                        }
                        if (cachedTemp > 0) {
                            WritableMap map = Arguments.createMap();
                            map.putDouble("temperature", cachedTemp);
                            p.resolve(map);
                        } else {
                            p.reject("MEASURE_TIMEOUT", "Temperature measure timeout");
                        }
                    }
                };
                mainHandler.postDelayed(tempMeasureTimeoutRunnable, MEASURE_TIMEOUT_MS);
            } catch (Exception e) {
                tempMeasurePromise = null;
                promise.reject("MEASURE_FAIL", e.getMessage());
            }
        });
    }

    // ---- 固件版本 / OTA ----
    @ReactMethod
    public void queryFirmwareVersion(Promise promise) {
        // With a connection the promise is settled only by the SDK version callback, since no
        // timeout is armed for it.
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    WritableMap map = Arguments.createMap();
                    map.putString("version", cachedFirmwareVersion);
                    promise.resolve(map);
                    return;
                }
                queryFirmwareVersionInternal(promise);
            } catch (Exception e) {
                promise.reject("FIRMWARE_VERSION_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void checkFirmwareUpdate(Promise promise) {
        // Needs a known firmware version: if none is cached it queries one and runs the check 800
        // ms later, resolving hasUpdate false with an empty currentVersion if the version still
        // has not arrived. onNewVersion stores the new info and resolves with its details, while
        // onLatestVersion clears the stored info.
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                Runnable doCheck = () -> {
                    if (TextUtils.isEmpty(cachedFirmwareVersion)) {
                        WritableMap map = Arguments.createMap();
                        map.putBoolean("hasUpdate", false);
                        map.putString("currentVersion", "");
                        promise.resolve(map);
                        return;
                    }
                    checkFirmwarePromise = promise;
                    bleConnection.checkFirmwareVersion(new CRPNewFirmwareVersionCallback() {
                        @Override
                        public void onNewVersion(CRPFirmwareVersionInfo newFirmwareInfo) {
                            hasNewFirmware = true;
                            pendingNewFirmwareInfo = newFirmwareInfo;
                            Promise p = checkFirmwarePromise;
                            checkFirmwarePromise = null;
                            if (p == null) {
                                return;
                            }
                            WritableMap map = Arguments.createMap();
                            map.putBoolean("hasUpdate", true);
                            map.putString("currentVersion", cachedFirmwareVersion);
                            map.putMap("newVersion", firmwareVersionInfoToMap(newFirmwareInfo));
                            p.resolve(map);
                        }

                        @Override
                        public void onLatestVersion() {
                            hasNewFirmware = false;
                            pendingNewFirmwareInfo = null;
                            Promise p = checkFirmwarePromise;
                            checkFirmwarePromise = null;
                            if (p == null) {
                                return;
                            }
                            WritableMap map = Arguments.createMap();
                            map.putBoolean("hasUpdate", false);
                            map.putString("currentVersion", cachedFirmwareVersion);
                            p.resolve(map);
                        }
                    }, cachedFirmwareVersion, CRPFirmwareCheckType.NORMAL);
                };

                // 版本未知时先查询版本，稍后再检查
                if (TextUtils.isEmpty(cachedFirmwareVersion)) {
                    queryFirmwareVersionInternal(null);
                    mainHandler.postDelayed(() -> {
                        try {
                            doCheck.run();
                        } catch (Exception e) {
                            checkFirmwarePromise = null;
                            promise.reject("CHECK_FIRMWARE_FAIL", e.getMessage());
                        }
                    }, 800);
                } else {
                    doCheck.run();
                }
            } catch (Exception e) {
                checkFirmwarePromise = null;
                promise.reject("CHECK_FIRMWARE_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void startFirmwareUpgrade(String requestedMcu, Promise promise) {
        // Only one upgrade at a time, through otaInProgress. The platform comes from
        // resolveOtaMcu, progress arrives as onOtaProgress events, and the promise resolves on
        // completion, rejects on abort or error, or rejects after 600000 ms; that timeout only
        // settles the promise and clears otaInProgress without sending an abort.
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (otaInProgress) {
                    promise.reject("BUSY", "OTA already in progress");
                    return;
                }
                startOtaPromise = promise;
                otaInProgress = true;
                CRPOtaMcu mcu = resolveOtaMcu(requestedMcu);
                Log.i(TAG, "startFirmwareUpgrade mcu=" + mcu);
                bleConnection.startOta(mcu, otaListener);
                startOtaTimeoutRunnable = () -> {
                    Promise p = startOtaPromise;
                    if (p != null) {
                        startOtaPromise = null;
                        otaInProgress = false;
                        p.reject("OTA_TIMEOUT", "Firmware upgrade timeout");
                    }
                };
                mainHandler.postDelayed(startOtaTimeoutRunnable, 600000L);
            } catch (Exception e) {
                startOtaPromise = null;
                otaInProgress = false;
                promise.reject("OTA_START_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void abortFirmwareUpgrade(Promise promise) {
        // Clears otaInProgress at once; the start promise is then settled by onAborted or onError
        // if the SDK reports one, or else by its timeout.
        mainHandler.post(() -> {
            try {
                if (bleConnection != null) {
                    bleConnection.abortOta();
                }
                otaInProgress = false;
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("OTA_ABORT_FAIL", e.getMessage());
            }
        });
    }

    // ---- 运动 ----
    @ReactMethod
    public void fetchSupportedWorkoutTypes(Promise promise) {
        // Resolves {types} from onSupportTrainingList or an empty list after 20 s.
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (supportTrainingPromise != null) {
                    promise.reject("BUSY", "Workout types fetch in progress");
                    return;
                }
                supportTrainingPromise = promise;
                bleConnection.querySupportTraining();
                mainHandler.postDelayed(() -> {
                    Promise p = supportTrainingPromise;
                    // The fallback is not stored in a field, so it compares against its own
                    // promise; this keeps it from resolving a later call's promise, and it does
                    // nothing if the answer already came.
                    if (p == promise) {
                        supportTrainingPromise = null;
                        WritableMap map = Arguments.createMap();
                        map.putArray("types", Arguments.createArray());
                        p.resolve(map);
                    }
                }, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                supportTrainingPromise = null;
                promise.reject("WORKOUT_TYPES_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void fetchWorkoutHistory(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (workoutHistoryPromise != null) {
                    promise.reject("BUSY", "Workout history fetch in progress");
                    return;
                }
                workoutHistoryPromise = promise;
                bleConnection.queryHistoryTraining();
                workoutHistoryTimeoutRunnable = () -> {
                    Promise p = workoutHistoryPromise;
                    if (p != null) {
                        workoutHistoryPromise = null;
                        WritableMap map = Arguments.createMap();
                        map.putArray("records", Arguments.createArray());
                        p.resolve(map);
                    }
                };
                mainHandler.postDelayed(workoutHistoryTimeoutRunnable, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                workoutHistoryPromise = null;
                promise.reject("WORKOUT_HISTORY_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void fetchWorkoutDetail(int index, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (workoutDetailPromise != null) {
                    promise.reject("BUSY", "Workout detail fetch in progress");
                    return;
                }
                workoutDetailPromise = promise;
                bleConnection.queryTraining(index);
                workoutDetailTimeoutRunnable = () -> {
                    Promise p = workoutDetailPromise;
                    if (p != null) {
                        workoutDetailPromise = null;
                        p.resolve(trainingInfoToMap(null));
                    }
                };
                mainHandler.postDelayed(workoutDetailTimeoutRunnable, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                workoutDetailPromise = null;
                promise.reject("WORKOUT_DETAIL_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void fetchDailyWorkouts(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (dailyWorkoutPromise != null) {
                    promise.reject("BUSY", "Daily workout fetch in progress");
                    return;
                }
                dailyWorkoutPromise = promise;
                bleConnection.queryHistoryDailyTraining();
                dailyWorkoutTimeoutRunnable = () -> {
                    Promise p = dailyWorkoutPromise;
                    if (p != null) {
                        dailyWorkoutPromise = null;
                        WritableMap map = Arguments.createMap();
                        map.putArray("sessions", Arguments.createArray());
                        p.resolve(map);
                    }
                };
                mainHandler.postDelayed(dailyWorkoutTimeoutRunnable, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                dailyWorkoutPromise = null;
                promise.reject("DAILY_WORKOUT_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void fetchDailyWorkoutDetail(int index, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (dailyWorkoutDetailPromise != null) {
                    promise.reject("BUSY", "Daily workout detail fetch in progress");
                    return;
                }
                dailyWorkoutDetailPromise = promise;
                bleConnection.queryDailyTraining(index);
                dailyWorkoutDetailTimeoutRunnable = () -> {
                    Promise p = dailyWorkoutDetailPromise;
                    if (p != null) {
                        dailyWorkoutDetailPromise = null;
                        p.resolve(dailyTrainingToMap(null));
                    }
                };
                mainHandler.postDelayed(dailyWorkoutDetailTimeoutRunnable, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                dailyWorkoutDetailPromise = null;
                promise.reject("DAILY_WORKOUT_DETAIL_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void startWorkout(int trainingType, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                CRPTrainingGoalsInfo goals = new CRPTrainingGoalsInfo(CRPGoalsType.NOT_GOALS, 0);
                bleConnection.startTraining((byte) trainingType, goals);
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("START_WORKOUT_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void setWorkoutState(String state, Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                CRPTrainingGoalsInfo goals = new CRPTrainingGoalsInfo(CRPGoalsType.NOT_GOALS, 0);
                bleConnection.sendTrainingState(parseWorkoutState(state), goals);
                promise.resolve(null);
            } catch (Exception e) {
                promise.reject("SET_WORKOUT_STATE_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void queryWorkoutState(Promise promise) {
        mainHandler.post(() -> {
            try {
                if (bleConnection == null) {
                    promise.reject("NOT_CONNECTED", "Not connected");
                    return;
                }
                if (workoutStatePromise != null) {
                    promise.reject("BUSY", "Workout state query in progress");
                    return;
                }
                workoutStatePromise = promise;
                bleConnection.queryTrainingState();
                workoutStateTimeoutRunnable = () -> {
                    Promise p = workoutStatePromise;
                    if (p != null) {
                        workoutStatePromise = null;
                        WritableMap map = Arguments.createMap();
                        map.putString("state", "UNKNOWN");
                        p.resolve(map);
                    }
                };
                mainHandler.postDelayed(workoutStateTimeoutRunnable, SYNC_TIMEOUT_MS);
            } catch (Exception e) {
                workoutStatePromise = null;
                promise.reject("QUERY_WORKOUT_STATE_FAIL", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void addListener(String eventName) {
        // NativeEventEmitter compatibility
    }

    @ReactMethod
    public void removeListeners(int count) {
        // NativeEventEmitter compatibility
    }
}
