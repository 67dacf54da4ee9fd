/*
 * Finds nearby radar devices over BLE, holds one GATT connection to a chosen device, and streams
 * its packets to JavaScript as vitals and waveform events. JavaScript drives it through startScan,
 * connect and disconnect; each scan result passes a per-scan dedupe, an exclude list and a name,
 * service or address filter before onScanResult goes out. Connecting runs connectGatt, service
 * discovery, notification enable and a delayed handshake write. The connect promise is settled
 * once: by the first notification, a 1.5 s fallback, a 45 s timeout or an error. While keepAlive
 * is set, drops and failures schedule reconnects with growing delays, and GATT callbacks post
 * their work to a main-looper handler that updates the shared connection fields, cached vitals and
 * sample buffers.
 */
package com.ralrivia.sleep.radar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 毫米波雷达 BLE 连接
 * - 扫描广播：onScanResult（mac, name, rssi）
 * - 持续监听：onVitalsUpdate / onWaveformUpdate / onConnectionStateChange
 */
public class RadarNativeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RadarNative";
    private static final String MODULE_NAME = "RadarNativeModule";

    /**
     * Service looked for both in advertised scan records and after service discovery; without it
     * the connection is torn down.
     */
    private static final UUID SERVICE_UUID =
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Characteristic that receives the HANDSHAKE write.
     */
    private static final UUID GATT80_UUID =
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Notifying characteristic; only its packets are parsed, and the first one also marks the
     * connection as up.
     */
    private static final UUID WAVE_DATA_UUID =
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn notifications on at
     * the device.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Written as is, with response, to the GATT80 characteristic SETUP_DELAY_MS after
     * notifications are enabled.
     */
    private static final byte[] HANDSHAKE = new byte[]{(byte) 85, (byte) 170, (byte) 171, 0, 13, 10};
    /**
     * Minimum gap between onWaveformUpdate events; updates inside the gap are dropped, not queued.
     */
    private static final long WAVE_EMIT_INTERVAL_MS = 500L;
    private static final long VITAL_EMIT_INTERVAL_MS = 500L;
    /**
     * Cap per sample buffer; the oldest samples are removed first once it is exceeded.
     */
    private static final int MAX_WAVE_SAMPLES = 120;
    /**
     * Delay between the notification-enable descriptor write and the handshake write.
     */
    private static final long SETUP_DELAY_MS = 200L;
    /**
     * If a started attempt has not been settled by then, the timeout rejects it and, under
     * keepAlive, schedules a reconnect.
     */
    private static final long CONNECT_TIMEOUT_MS = 45000L;

    private final ReactApplicationContext reactContext;
    /**
     * Runs GATT callback work, bridge calls and all delayed tasks (scan stop, timeout, reconnect,
     * handshake) on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private Runnable stopScanRunnable;
    /**
     * True only between a successful startScan call and stopScanInternal or onScanFailed;
     * stopScanInternal checks it before calling stopScan.
     */
    private boolean scanning = false;

    /**
     * Promise of the connect call currently in flight; null for reconnects started by
     * scheduleReconnect.
     */
    private Promise connectPromise;
    /**
     * True once the current attempt's outcome has been reported, so the success paths
     * (notification and 1.5 s fallback) fire only once per attempt.
     */
    private boolean connectResolved = false;
    /**
     * Set by connect and cleared only by disconnect; while true, drops, timeouts and setup
     * failures lead to scheduleReconnect.
     */
    private boolean keepAlive = false;
    /**
     * Normalized MAC (12 uppercase hex digits, no separators) to reconnect to.
     */
    private String wantedMac = "";
    /**
     * Exponent input for the reconnect backoff; reset by connect and by each successful GATT
     * connection.
     */
    private int reconnectAttempt = 0;
    private Runnable reconnectRunnable;

    private BluetoothGatt bluetoothGatt;
    /**
     * Normalized MAC of the current or pending connection; empty when none.
     */
    private String connectedMac = "";
    private Runnable connectTimeoutRunnable;

    /** 心率/呼吸率保留最近一次非零值 */
    private int cachedHeartRate = 0;
    private int cachedBreathRate = 0;
    private int cachedInBed = 0;
    private int cachedSignal = 0;
    private int cachedAlarm = 0;
    /**
     * 16-bit big-endian value from a vitals packet; it feeds the movement score, clamped to 0–255.
     */
    private int cachedTurn = 0;
    /** 活体运动 0–255：波形 breath/heart 段相邻采样差分 */
    private int cachedMovement = 0;

    /**
     * Rolling waveform buffers filled from non-vitals packets; cleared by disconnectInternal.
     */
    private final ArrayList<Integer> breathWaveSamples = new ArrayList<>();
    private final ArrayList<Integer> heartWaveSamples = new ArrayList<>();
    /**
     * Zeroed by disconnectInternal so the first update after a new connection is not throttled.
     */
    private long lastWaveEmitMs = 0;
    private long lastVitalEmitMs = 0;

    /** 扫描去重 */
    private final Set<String> seenScanMacs = new HashSet<>();
    /** 扫描阶段排除的 MAC */
    private final Set<String> scanExcludeMacs = new HashSet<>();

    /**
     * Each connection-state and discovery callback posts to mainHandler so it sees connection
     * fields in the same order as the bridge methods.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "GATT connected status=" + status);
                    reconnectAttempt = 0;
                    updateForegroundService(true, connectedMac);
                    // Service discovery continues the setup in onServicesDiscovered; the connect
                    // promise stays pending until then.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "GATT disconnected status=" + status);
                    // connectedMac may already be empty if disconnectInternal ran first, so the
                    // wanted MAC names the device in the event instead.
                    String mac = !TextUtils.isEmpty(connectedMac) ? connectedMac : wantedMac;
                    resolveConnectPromise(false, "Disconnected");
                    closeGatt();
                    // Under keepAlive only the GATT is closed; connectedMac and the cached values
                    // stay until the next startGattConnect resets them.
                    if (keepAlive && !TextUtils.isEmpty(wantedMac)) {
                        emitConnectionState(false, mac, status != BluetoothGatt.GATT_SUCCESS ? "GATT status " + status : "Disconnected");
                        scheduleReconnect();
                    } else {
                        // Clears connection state and cached vitals; the GATT is already closed
                        // above.
                        disconnectInternal(false);
                        updateForegroundService(false, null);
                        if (!TextUtils.isEmpty(mac)) {
                            emitConnectionState(false, mac, status != BluetoothGatt.GATT_SUCCESS ? "GATT status " + status : null);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> {
                // Failed discovery is handled like a setup failure: reject, report, reset, then
                // reconnect or stop the foreground service.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    resolveConnectPromise(false, "Service discovery failed");
                    emitConnectionState(false, connectedMac, "Service discovery failed");
                    disconnectInternal(false);
                    reconnectOrStopService();
                    return;
                }
                setupRadarGatt(gatt);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read on the callback thread and then handed to the main-looper parse.
            byte[] data = characteristic.getValue();
            if (data == null || data.length == 0) return;
            if (!WAVE_DATA_UUID.equals(characteristic.getUuid())) return;
            mainHandler.post(() -> {
                parseWavePacket(data);
                // The first wave notification after setup counts as a successful connection; on a
                // reconnect without a promise this still marks the attempt settled and emits
                // connected once.
                if (!connectResolved) {
                    resolveConnectPromise(true, null);
                    emitConnectionState(true, connectedMac, null);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "descriptor write status=" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "characteristic write status=" + status + " uuid=" + characteristic.getUuid());
        }
    };

    public RadarNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Events are silently dropped when no React instance is active.
     */
    private void emitEvent(String eventName, WritableMap params) {
        if (reactContext.hasActiveReactInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * mac and error keys are left out when null, so listeners must treat them as optional.
     */
    private void emitConnectionState(boolean connected, String mac, String error) {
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
     * Suppressed updates are not deferred; the next call after the 500 ms gap sends the values
     * current at that time.
     */
    private void emitVitalsUpdateThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastVitalEmitMs < VITAL_EMIT_INTERVAL_MS) {
            return;
        }
        lastVitalEmitMs = now;
        emitVitalsUpdate();
    }

    /** 500ms 节流 */
    private void emitWaveformUpdateThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastWaveEmitMs < WAVE_EMIT_INTERVAL_MS) {
            return;
        }
        lastWaveEmitMs = now;
        // Sends the whole rolling buffers (up to MAX_WAVE_SAMPLES each), not just the samples
        // added since the last event.
        WritableMap waveMap = Arguments.createMap();
        if (!TextUtils.isEmpty(connectedMac)) {
            waveMap.putString("mac", connectedMac);
        }
        WritableArray breath = Arguments.createArray();
        WritableArray heart = Arguments.createArray();
        for (Integer v : breathWaveSamples) {
            breath.pushInt(v);
        }
        for (Integer v : heartWaveSamples) {
            heart.pushInt(v);
        }
        waveMap.putArray("breathWave", breath);
        waveMap.putArray("heartWave", heart);
        waveMap.putDouble("timestamp", now);
        emitEvent("onWaveformUpdate", waveMap);
    }

    private void appendWaveformSamples(byte[] data) {
        // Byte 0 and byte 10 are skipped: for a 20-byte packet, bytes 1–9 give 9 breath samples
        // and bytes 11–19 give 9 heart samples, each read unsigned 0–255.
        for (int i = 1; i < data.length; i++) {
            int sample = data[i] & 0xFF;
            if (i < 10) {
                breathWaveSamples.add(sample);
            } else if (i > 10) {
                heartWaveSamples.add(sample);
            }
        }
        // Trims from the front so each buffer keeps the newest 120 samples, about 13 packets'
        // worth.
        while (breathWaveSamples.size() > MAX_WAVE_SAMPLES) {
            breathWaveSamples.remove(0);
        }
        while (heartWaveSamples.size() > MAX_WAVE_SAMPLES) {
            heartWaveSamples.remove(0);
        }
        // Movement is recomputed after every wave packet, before the throttled waveform emit.
        refreshLiveMovement();
        emitWaveformUpdateThrottled();
    }

    /**
     * Averages absolute differences between neighbours in [start, end); fewer than two samples
     * gives 0, e.g. 10, 14, 11 gives (4 + 3) / 2 = 3.5.
     */
    private static double meanAbsDelta(List<Integer> samples, int start, int end) {
        if (end - start < 2) {
            return 0.0;
        }
        int sum = 0;
        int count = 0;
        int prev = samples.get(start);
        for (int i = start + 1; i < end; i++) {
            int curr = samples.get(i);
            sum += Math.abs(curr - prev);
            prev = curr;
            count++;
        }
        return count > 0 ? (double) sum / count : 0.0;
    }

    /** 根据呼吸波/心跳波近期活动度差分估算 movement */
    private static int waveMotionScore(List<Integer> samples) {
        int n = samples.size();
        if (n < 8) {
            return 0;
        }
        // Recent window is the last 10 samples (9 differences) and the baseline is up to 22
        // samples before it; with n = 40 they are indices 30–39 and 8–29.
        double recent = meanAbsDelta(samples, Math.max(0, n - 10), n);
        int baselineEnd = Math.max(0, n - 10);
        int baselineStart = Math.max(0, n - 32);
        // With too short a baseline (under 4 samples, as for n = 12 where it spans indices 0–1) a
        // fixed 5.0 is used.
        double baseline = baselineEnd - baselineStart >= 4
                ? meanAbsDelta(samples, baselineStart, baselineEnd) : 5.0;
        // Activity above the larger of 1.15 × baseline and 5.0 is scaled by 14; e.g. baseline 4
        // gives threshold max(4.6, 5.0) = 5, and recent 8 gives (8 − 5) × 14 = 42; results are
        // clamped to 0–255.
        int raw = (int) Math.round((recent - Math.max(baseline * 1.15, 5.0)) * 14.0);
        if (raw < 0) {
            return 0;
        }
        return Math.min(255, raw);
    }

    /**
     * Movement is the largest of the breath score, heart score and clamped turn value, e.g. scores
     * 42 and 10 with turn 300 give 255.
     */
    private void refreshLiveMovement() {
        int breathMotion = waveMotionScore(breathWaveSamples);
        int heartMotion = waveMotionScore(heartWaveSamples);
        int turnMotion = Math.min(255, Math.max(0, cachedTurn));
        int live = Math.max(Math.max(breathMotion, heartMotion), turnMotion);
        // A vitals event is only attempted when the movement value changes, and even then it is
        // throttled.
        if (live == cachedMovement) {
            return;
        }
        cachedMovement = live;
        emitVitalsUpdateThrottled();
    }

    /**
     * Heart rate, breath rate, signal and alarm are omitted while zero; inBed, inBedBool, movement
     * and timestamp are always present.
     */
    private void emitVitalsUpdate() {
        WritableMap vitalsMap = Arguments.createMap();
        if (!TextUtils.isEmpty(connectedMac)) {
            vitalsMap.putString("mac", connectedMac);
        }
        if (cachedHeartRate > 0) {
            vitalsMap.putInt("heartRate", cachedHeartRate);
        }
        if (cachedBreathRate > 0) {
            vitalsMap.putInt("breathRate", cachedBreathRate);
        }
        vitalsMap.putInt("inBed", cachedInBed);
        vitalsMap.putBoolean("inBedBool", cachedInBed == 1);
        if (cachedSignal > 0) {
            vitalsMap.putInt("signal", cachedSignal);
        }
        if (cachedAlarm > 0) {
            vitalsMap.putInt("alarmType", cachedAlarm);
        }
        vitalsMap.putInt("movement", cachedMovement);
        vitalsMap.putDouble("timestamp", System.currentTimeMillis());
        emitEvent("onVitalsUpdate", vitalsMap);
    }

    private void emitScanResult(String mac, String name, int rssi) {
        WritableMap params = Arguments.createMap();
        params.putString("mac", mac);
        params.putString("name", name != null ? name : "");
        params.putInt("rssi", rssi);
        emitEvent("onScanResult", params);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager mgr = (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr != null ? mgr.getAdapter() : null;
    }

    /**
     * Strips colons and dashes and uppercases, e.g. "aa:bb-cc" becomes "AABBCC"; it does not check
     * length or characters.
     */
    private static String normalizeMacKey(String raw) {
        return raw.replace(":", "").replace("-", "").toUpperCase(Locale.US);
    }

    /**
     * Gives the colon form the Android Bluetooth API expects, e.g. "aabbccddeeff" becomes
     * "AA:BB:CC:DD:EE:FF".
     */
    private static String formatMacWithColons(String rawMac) {
        String hex = normalizeMacKey(rawMac);
        // Longer input keeps only its last 12 hex digits.
        if (hex.length() > 12) {
            hex = hex.substring(hex.length() - 12);
        }
        // Shorter or non-hex input throws, e.g. "AB:CD" gives 4 digits; connect catches this and
        // rejects with CONNECT_FAILED.
        if (hex.length() != 12 || !hex.matches("[0-9A-F]{12}")) {
            throw new IllegalArgumentException("蓝牙 MAC 须 12 位十六进制（如 246F28ABC61A），当前 "
                    + hex.length() + " 位: " + rawMac);
        }
        return String.format(Locale.US, "%s:%s:%s:%s:%s:%s",
                hex.substring(0, 2), hex.substring(2, 4), hex.substring(4, 6),
                hex.substring(6, 8), hex.substring(8, 10), hex.substring(10, 12));
    }

    /**
     * A trimmed name is accepted on an exact match with the fixed list below, before any exclusion
     * rule is applied.
     */
    private static boolean isRadarDeviceName(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) return false;
        String name = deviceName.trim();
        if ("HPM_RADAR".equals(name) || "HPM_RADAR_S".equals(name) || "OME_BR485".equals(name)
                || "DfuTarg".equals(name) || "BRCARE".equals(name) || "SmartShoe".equals(name)
                || "SmartRadar".equals(name) || "BR07".equals(name) || "BR10".equals(name)
                || "BR11".equals(name) || "BR12".equals(name) || "SMARTBED_M2".equals(name)
                || "SMARTBED_M3".equals(name) || "SMARTBED_M4A".equals(name)
                || "IQ_SMART".equals(name) || "IQ_BR".equals(name)) {
            return true;
        }
        String upper = name.toUpperCase(Locale.US);
        // Any name containing SNORE is rejected, whatever else it contains.
        if (upper.equals("SNORE") || upper.equals("SNORE_24") || upper.equals("HPM_SNORE")
                || upper.contains("SNORE")) {
            return false;
        }
        // Names with the HPM_ prefix pass only if they also contain RADAR, e.g. "HPM_RADAR_X"
        // passes and "HPM_ABC" is rejected.
        if (upper.startsWith("HPM_") && !upper.contains("RADAR")) {
            return false;
        }
        return upper.contains("OME") || upper.contains("HPM")
                || upper.contains("SMART_BED") || upper.contains("SMARTBED")
                || upper.contains("SMART_G") || upper.contains("IRRELAXS");
    }

    /**
     * True when the advertisement lists SERVICE_UUID among its service UUIDs; the comparison is on
     * uppercase strings.
     */
    private static boolean hasRadarService(ScanRecord record) {
        if (record == null) return false;
        List<ParcelUuid> uuids = record.getServiceUuids();
        if (uuids == null) return false;
        String targetUuid = SERVICE_UUID.toString().toUpperCase(Locale.US);
        for (ParcelUuid pu : uuids) {
            if (pu != null && targetUuid.equals(pu.getUuid().toString().toUpperCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device passes if any one test matches: the name rules, the advertised service, or the
     * normalized address prefix.
     */
    private static boolean isLikelyRadarDevice(String deviceName, String mac, ScanRecord scanRecord) {
        if (isRadarDeviceName(deviceName)) return true;
        if (hasRadarService(scanRecord)) return true;
        if (!TextUtils.isEmpty(mac) && normalizeMacKey(mac).startsWith("246F28")) return true;
        return false;
    }

    @ReactMethod
    public void init(ReadableMap config, Promise promise) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            promise.reject("NO_BT", "Bluetooth not available");
            return;
        }
        promise.resolve(true);
    }

    /**
     * Replaces the whole exclude set; entries that are not strings or do not normalize to 12
     * characters are skipped.
     */
    @ReactMethod
    public void setScanExcludeMacs(ReadableArray macs, Promise promise) {
        mainHandler.post(() -> {
            scanExcludeMacs.clear();
            if (macs != null) {
                for (int i = 0; i < macs.size(); i++) {
                    if (macs.getType(i) == ReadableType.String) {
                        String mac = normalizeMacKey(macs.getString(i));
                        if (mac.length() == 12) {
                            scanExcludeMacs.add(mac);
                        }
                    }
                }
            }
            Log.i(TAG, "scan exclude macs=" + scanExcludeMacs.size());
            promise.resolve(true);
        });
    }

    /**
     * Starts an unfiltered low-latency scan, filters results in handleScanResult, and resolves as
     * soon as scanning starts, not when it ends.
     */
    @ReactMethod
    public void startScan(int durationMs, Promise promise) {
        mainHandler.post(() -> {
            try {
                BluetoothAdapter adapter = getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    promise.reject("NO_BT", "Bluetooth disabled");
                    return;
                }
                // Stops any earlier scan and cancels its timer so only one callback and one stop
                // task are active.
                stopScanInternal();
                // Dedupe starts fresh for each scan, so a device is reported at most once per
                // scan.
                seenScanMacs.clear();
                leScanner = adapter.getBluetoothLeScanner();
                if (leScanner == null) {
                    promise.reject("NO_SCANNER", "BLE scanner unavailable");
                    return;
                }
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        handleScanResult(result);
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        if (results == null) return;
                        for (ScanResult r : results) {
                            handleScanResult(r);
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        Log.e(TAG, "scan failed code=" + errorCode);
                        // Clearing the flag makes the later stopScanInternal skip stopScan; its
                        // timer still runs.
                        scanning = false;
                    }
                };
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                leScanner.startScan(null, settings, scanCallback);
                scanning = true;
                // The scan runs at least 3 s, e.g. 1000 gives 3000 and 10000 stays 10000.
                int timeout = Math.max(durationMs, 3000);
                stopScanRunnable = () -> stopScanInternal();
                mainHandler.postDelayed(stopScanRunnable, timeout);
                promise.resolve(true);
            } catch (Exception e) {
                Log.e(TAG, "startScan failed", e);
                promise.reject("SCAN_FAILED", e.getMessage(), e);
            }
        });
    }

    /**
     * Dedupe, exclusion and the radar tests all key on the normalized 12-digit address.
     */
    private void handleScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        BluetoothDevice device = result.getDevice();
        String mac = normalizeMacKey(device.getAddress());
        if (mac.length() != 12 || seenScanMacs.contains(mac)) return;

        String name = device.getName();
        ScanRecord record = result.getScanRecord();
        if (scanExcludeMacs.contains(mac)) return;
        if (!isLikelyRadarDevice(name, mac, record)) return;

        // Only accepted devices are marked seen, so a device rejected now can still be reported
        // later in the same scan if a later advertisement carries a matching name or the service.
        seenScanMacs.add(mac);
        // Falls back to the address when the device has no name.
        String displayName = name != null ? name : mac;
        emitScanResult(mac, displayName, result.getRssi());
    }

    /**
     * Safe to call repeatedly: it cancels the timer and only calls stopScan while a scan is marked
     * active.
     */
    private void stopScanInternal() {
        if (stopScanRunnable != null) {
            mainHandler.removeCallbacks(stopScanRunnable);
            stopScanRunnable = null;
        }
        if (leScanner != null && scanCallback != null && scanning) {
            try {
                leScanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.w(TAG, "stopScan", e);
            }
        }
        scanning = false;
        scanCallback = null;
    }

    @ReactMethod
    public void stopScan(Promise promise) {
        mainHandler.post(() -> {
            stopScanInternal();
            promise.resolve(true);
        });
    }

    /**
     * Validates and normalizes the MAC, turns on keepAlive for it, and starts a fresh GATT attempt
     * unless that same device is already connected and settled.
     */
    @ReactMethod
    public void connect(String mac, Promise promise) {
        mainHandler.post(() -> {
            try {
                stopScanInternal();
                BluetoothAdapter adapter = getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    promise.reject("NO_BT", "Bluetooth disabled");
                    return;
                }
                if (TextUtils.isEmpty(mac)) {
                    promise.reject("INVALID_MAC", "MAC required");
                    return;
                }
                // Round trip through the colon form both validates the input and yields the
                // 12-digit key stored in wantedMac and connectedMac.
                String normalized = normalizeMacKey(formatMacWithColons(mac));
                keepAlive = true;
                wantedMac = normalized;
                // A reconnect already scheduled for an earlier target is dropped before the new
                // target takes over.
                cancelReconnect();
                reconnectAttempt = 0;

                // A repeat connect to the device already held returns at once without rebuilding
                // the GATT. An attempt still pending is started again.
                if (!TextUtils.isEmpty(connectedMac) && connectedMac.equals(normalized) && bluetoothGatt != null
                        && connectResolved) {
                    updateForegroundService(true, normalized);
                    emitConnectionState(true, normalized, null);
                    promise.resolve(true);
                    return;
                }

                startGattConnect(normalized, promise);
            } catch (Exception e) {
                Log.e(TAG, "connect failed", e);
                // Settles whatever promise is pending in connectPromise, then rejects this call.
                resolveConnectPromise(false, e.getMessage());
                promise.reject("CONNECT_FAILED", e.getMessage(), e);
            }
        });
    }

    /**
     * With a null promise (a reconnect) a disabled adapter schedules another try instead of
     * rejecting.
     */
    private void startGattConnect(String mac, Promise promise) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            if (promise != null) {
                promise.reject("NO_BT", "Bluetooth disabled");
            } else {
                scheduleReconnect();
            }
            return;
        }
        // Closes any previous GATT and rejects an earlier pending promise with "Disconnected"
        // before this attempt's promise is stored.
        disconnectInternal(false);
        connectPromise = promise;
        connectResolved = false;
        connectedMac = mac;
        cachedHeartRate = 0;
        cachedBreathRate = 0;
        cachedInBed = 0;
        cachedSignal = 0;
        cachedAlarm = 0;
        cachedTurn = 0;
        cachedMovement = 0;

        BluetoothDevice device = adapter.getRemoteDevice(formatMacWithColons(mac));
        // Reports not connected with no error before the attempt, so listeners see the new target
        // MAC.
        emitConnectionState(false, mac, null);
        // autoConnect false asks for a direct connection; TRANSPORT_LE forces the LE transport.
        bluetoothGatt = device.connectGatt(reactContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        connectTimeoutRunnable = () -> {
            Log.e(TAG, "connect timeout mac=" + mac);
            resolveConnectPromise(false, "Connection timeout");
            // Under keepAlive the GATT is left open; the next startGattConnect closes it via
            // disconnectInternal.
            if (keepAlive) {
                emitConnectionState(false, mac, "Connection timeout");
                scheduleReconnect();
            } else {
                disconnectInternal(false);
                emitConnectionState(false, mac, "Connection timeout");
            }
        };
        mainHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);
    }

    private void resolveConnectPromise(boolean success, String errorMessage) {
        // The first settle wins and later calls do nothing. Settling also cancels the connect
        // timeout. A keep-alive reconnect (no promise) settles too, on success only.
        if (connectResolved || (connectPromise == null && !success)) return;
        connectResolved = true;
        clearConnectTimeout();
        Promise p = connectPromise;
        connectPromise = null;
        // A promise-less reconnect only marks the attempt settled; there is nothing to resolve.
        if (p == null) return;
        if (success) {
            p.resolve(true);
        } else {
            p.reject("RADAR_CONNECT_FAILED", errorMessage != null ? errorMessage : "connect failed");
        }
    }

    private void clearConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            mainHandler.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
    }

    /**
     * This resets connection state only, rejecting a connect still pending. keepAlive, wantedMac
     * and any scheduled reconnect are left to the caller.
     */
    private void disconnectInternal(boolean notifyEmit) {
        clearConnectTimeout();
        resolveConnectPromise(false, "Disconnected");
        // Reset after the rejection above marks it settled, so the next attempt's success paths
        // can run again.
        connectResolved = false;
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "disconnect", e);
            }
            closeGatt();
        }
        // Captured before clearing so the optional event can still name the device.
        String mac = connectedMac;
        connectedMac = "";
        breathWaveSamples.clear();
        heartWaveSamples.clear();
        lastWaveEmitMs = 0;
        lastVitalEmitMs = 0;
        cachedHeartRate = 0;
        cachedBreathRate = 0;
        cachedInBed = 0;
        cachedSignal = 0;
        cachedAlarm = 0;
        cachedTurn = 0;
        cachedMovement = 0;
        if (notifyEmit && !TextUtils.isEmpty(mac)) {
            emitConnectionState(false, mac, null);
        }
    }

    /**
     * keepAlive and wantedMac are cleared first so nothing reached from the teardown can schedule
     * a reconnect.
     */
    @ReactMethod
    public void disconnect(Promise promise) {
        mainHandler.post(() -> {
            keepAlive = false;
            wantedMac = "";
            cancelReconnect();
            updateForegroundService(false, null);
            disconnectInternal(true);
            promise.resolve(true);
        });
    }

    /**
     * Also true while an attempt is still pending, since connectedMac and bluetoothGatt are both
     * set when it starts.
     */
    @ReactMethod
    public void isConnected(Promise promise) {
        promise.resolve(!TextUtils.isEmpty(connectedMac) && bluetoothGatt != null);
    }

    /**
     * Returns the same fields as onVitalsUpdate, read directly without throttling.
     */
    @ReactMethod
    public void getVitals(Promise promise) {
        WritableMap map = Arguments.createMap();
        if (!TextUtils.isEmpty(connectedMac)) {
            map.putString("mac", connectedMac);
        }
        if (cachedHeartRate > 0) {
            map.putInt("heartRate", cachedHeartRate);
        }
        if (cachedBreathRate > 0) {
            map.putInt("breathRate", cachedBreathRate);
        }
        map.putInt("inBed", cachedInBed);
        map.putBoolean("inBedBool", cachedInBed == 1);
        if (cachedSignal > 0) {
            map.putInt("signal", cachedSignal);
        }
        if (cachedAlarm > 0) {
            map.putInt("alarmType", cachedAlarm);
        }
        map.putInt("movement", cachedMovement);
        map.putDouble("timestamp", System.currentTimeMillis());
        promise.resolve(map);
    }

    /**
     * Entry points called by the JavaScript event emitter; events are sent regardless of listener
     * counts, so they do nothing.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(double count) {}

    private void closeGatt() {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception e) {
                Log.w(TAG, "closeGatt", e);
            }
            bluetoothGatt = null;
        }
    }

    /**
     * Failures starting or stopping the service are logged and otherwise ignored.
     */
    private void updateForegroundService(boolean active, String mac) {
        try {
            if (active) {
                RadarBleForegroundService.start(reactContext.getApplicationContext(), mac);
            } else {
                RadarBleForegroundService.stop(reactContext.getApplicationContext());
            }
        } catch (Exception e) {
            Log.w(TAG, "updateForegroundService", e);
        }
    }

    private void cancelReconnect() {
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    private void scheduleReconnect() {
        if (!keepAlive || TextUtils.isEmpty(wantedMac)) {
            return;
        }
        cancelReconnect();
        // Delay doubles from 2 s and is capped at 30 s: attempts 0–3 wait 2, 4, 8, 16 s, and
        // attempt 4 onward waits 30 s, since 32 s exceeds the cap.
        long delay = Math.min(30000L, 2000L * (1L << Math.min(reconnectAttempt, 4)));
        reconnectAttempt++;
        Log.i(TAG, "schedule reconnect attempt=" + reconnectAttempt + " delay=" + delay);
        // keepAlive and wantedMac are checked again at run time because disconnect may clear them
        // after scheduling.
        reconnectRunnable = () -> {
            if (!keepAlive || TextUtils.isEmpty(wantedMac)) {
                return;
            }
            try {
                startGattConnect(wantedMac, null);
            } catch (Exception e) {
                Log.w(TAG, "reconnect failed", e);
                // A connect that throws goes straight back into the backoff, with the next, longer
                // delay.
                scheduleReconnect();
            }
        };
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * After a failed GATT setup, as after a drop: keep-alive tries again later, otherwise the
     * foreground service started on connect stops.
     */
    private void reconnectOrStopService() {
        if (keepAlive && !TextUtils.isEmpty(wantedMac)) {
            scheduleReconnect();
        } else {
            updateForegroundService(false, null);
        }
    }

    /**
     * Requires the service and both characteristics; if any is missing it fails the attempt like a
     * dropped connection.
     */
    private void setupRadarGatt(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "Radar service not found");
            resolveConnectPromise(false, "Radar GATT service not found");
            emitConnectionState(false, connectedMac, "Service not found");
            disconnectInternal(false);
            reconnectOrStopService();
            return;
        }
        BluetoothGattCharacteristic waveChar = service.getCharacteristic(WAVE_DATA_UUID);
        BluetoothGattCharacteristic gatt80 = service.getCharacteristic(GATT80_UUID);
        if (waveChar == null || gatt80 == null) {
            Log.e(TAG, "Radar characteristics missing");
            resolveConnectPromise(false, "Radar characteristics missing");
            emitConnectionState(false, connectedMac, "Characteristics missing");
            disconnectInternal(false);
            reconnectOrStopService();
            return;
        }

        // Android's GATT client runs one operation at a time, so the handshake is delayed to let
        // this descriptor write finish first.
        enableNotification(gatt, waveChar);

        mainHandler.postDelayed(() -> writeHandshake(gatt, gatt80), SETUP_DELAY_MS);

        // Fallback: if no notification has settled the attempt within 1.5 s, success is reported
        // anyway.
        mainHandler.postDelayed(() -> {
            if (!connectResolved) {
                resolveConnectPromise(true, null);
                emitConnectionState(true, connectedMac, null);
            }
        }, 1500L);
    }

    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Enables local delivery of notifications; the CCCD write below turns them on at the
        // device.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private void writeHandshake(BluetoothGatt gatt, BluetoothGattCharacteristic gatt80) {
        // WRITE_TYPE_DEFAULT requests a write with response; the result is only logged in
        // onCharacteristicWrite.
        gatt80.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt80.setValue(HANDSHAKE);
        boolean ok = gatt.writeCharacteristic(gatt80);
        Log.i(TAG, "handshake write=" + ok);
    }

    /**
     * Splits 20-byte packets into vitals packets, recognized by the header bytes 85, 170, 161 and
     * a zero last byte, and waveform packets, which are everything else.
     */
    private void parseWavePacket(byte[] data) {
        // Packets of any other length are dropped without effect.
        if (data.length != 20) {
            return;
        }
        int h0 = data[0] & 0xFF;
        int h1 = data[1] & 0xFF;
        int h2 = data[2] & 0xFF;
        if (h0 == 85 && h1 == 170 && h2 == 161 && data[19] == 0) {
            int inBed = data[3] & 0xFF;
            int breathRate = data[4] & 0xFF;
            int heartRate = data[5] & 0xFF;
            // Bytes 6 and 7 form a big-endian value, e.g. 0x01 and 0x2C give 300.
            int turn = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
            int signal = data[8] & 0xFF;
            int alarm = data[9] & 0xFF;

            // Rates of zero keep the last nonzero value; in-bed, signal, alarm and turn are always
            // overwritten.
            cachedInBed = inBed;
            if (breathRate > 0) {
                cachedBreathRate = breathRate;
            }
            if (heartRate > 0) {
                cachedHeartRate = heartRate;
            }
            cachedSignal = signal;
            cachedAlarm = alarm;
            cachedTurn = turn;
            refreshLiveMovement();
            // Throttled, so if refreshLiveMovement just emitted, this call is suppressed for the
            // next 500 ms.
            emitVitalsUpdateThrottled();
            return;
        }
        appendWaveformSamples(data);
    }
}
