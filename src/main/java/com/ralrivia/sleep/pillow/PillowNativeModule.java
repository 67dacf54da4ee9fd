/*
 * Connects a React Native app to a BLE sleep pillow: JS calls the @ReactMethod entry points to
 * scan, connect, configure and send commands, and gets answers back as promise results and
 * RCTDeviceEventEmitter events. GATT and scan callbacks hand most of their work to mainHandler, so
 * connection, write-queue and parsing state is mostly changed on the main looper. A connect runs
 * connect, then beginConnectAttempt, service discovery, setupPillowGatt, the queued CCCD writes
 * and onNotificationsReady, which sends the setup commands and settles the promise. Outgoing
 * packets pass through writeQueue one at a time, held back while a descriptor or command write is
 * pending. Notifications are routed by characteristic UUID into parsers that update in-bed and
 * snore state, the waveform buffer and the automatic anti-snore trigger.
 */
package com.ralrivia.sleep.pillow;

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

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * 枕头 BLE 原生模块：扫描、连接、notify 解析与命令写入。
 */
public class PillowNativeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "PillowNative";
    private static final String MODULE_NAME = "PillowNativeModule";

    private static final UUID SERVICE_UUID = UUID.fromString("");
    /**
     * The three GATT80/ALT ids are tried in this order to find the write characteristic; WAVE and
     * SYN are the notify sources, and CCCD is the descriptor written to enable them.
     */
    private static final UUID GATT80_UUID = UUID.fromString("");
    private static final UUID GATT80_ALT_UUID = UUID.fromString("");
    private static final UUID WAVE_DATA_UUID = UUID.fromString("");
    private static final UUID SYN_DATA_UUID = UUID.fromString("");
    private static final UUID CCCD_UUID = UUID.fromString("");
    private static final UUID ALT_CHAR_UUID = UUID.fromString("");

    /**
     * HANDSHAKE is queued once notifications are on for non-HPM devices; STREAM_NODATA is the stop
     * and keepalive packet and is cloned every time it is queued.
     */
    private static final byte[] HANDSHAKE = {};
    private static final byte[] STREAM_NODATA = {};
    private static final byte[] STREAM_HASDATA = {};

    /**
     * A reading counts as weak only when signal is at most 18 and movement at most 12; three weak
     * or absent readings clear inBed, and 20 s without a present reading clears it by timeout.
     */
    private static final int IN_BED_EXIT_SIGNAL = 18;
    private static final int IN_BED_EXIT_MOVEMENT = 12;
    private static final int IN_BED_ABSENT_STREAK = 3;
    private static final long IN_BED_ABSENT_TIMEOUT_MS = 20_000L;

    private static final long CONNECT_TIMEOUT_MS = 45_000L;
    /**
     * scheduleConnectRetry gives up once the attempt number has reached this value.
     */
    private static final int MAX_CONNECT_ATTEMPTS = 3;
    /**
     * Period of the SNORE keepalive loop; a packet is only sent when data has been quiet for over
     * 6 s.
     */
    private static final long KEEPALIVE_INTERVAL_MS = 4_000L;
    /**
     * Live status is held back for this long only while inBed is unchanged; waveform events use
     * their own 500 ms gate below.
     */
    private static final long WAVE_EMIT_THROTTLE_MS = 500L;
    private static final long WAVEFORM_EMIT_INTERVAL_MS = 500L;
    /**
     * Cap on waveSamples; oldest samples are dropped first.
     */
    private static final int MAX_WAVE_SAMPLES = 200;
    /**
     * Minimum gap between two automatic anti-snore triggers, shared by both trigger rules and by
     * stop-output calls.
     */
    private static final long AUTO_TRIGGER_COOLDOWN_MS = 30_000L;
    private static final int ALT_SNORE_MIN_STREAK = 4;

    private final ReactApplicationContext reactContext;
    /**
     * All posted work and timers run on the main looper, which orders them with respect to each
     * other and to the JS-facing methods.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    /**
     * True between startScan and stopScanInternal or a scan failure; it gates stopScan and the
     * report of the connected device.
     */
    private boolean scanning = false;

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * Promise of the JS connect call in progress; null during automatic reconnects, which also
     * makes scheduleConnectRetry return without retrying.
     */
    private Promise connectPromise;
    /**
     * Once true, a link loss goes to handleUnexpectedDisconnect instead of counting as a failed
     * attempt; reset to false by every new connect and disconnect.
     */
    private boolean connectResolved = false;
    /**
     * One slot shared by the attempt timeout, the 2 s retry delay and the 2.5 s auto-reconnect, so
     * clearConnectTimeout cancels whichever of them is pending.
     */
    private Runnable connectTimeoutRunnable;
    private Runnable keepaliveRunnable;

    /**
     * Uppercase 12-character key without separators; set when an attempt starts, so it is
     * non-empty before the link is actually up.
     */
    private String connectedMac = "";
    private String deviceName = "";
    /**
     * Cached device settings: clamped to 1..9 when set from JS, but copied as received from a
     * settings reply in parseSynData.
     */
    private int vibrationLevel = 1;
    private int snoreSensitivity = 1;
    private int noiseSensitivity = 1;
    /**
     * bootTimeSec comes from 10-byte sync packets and deviceTimeSec from 0x86 replies; 0 means
     * unknown and keeps them out of emitted maps.
     */
    private long bootTimeSec = 0;
    private long deviceTimeSec = 0;
    /**
     * Time of the last wave or sync packet; the keepalive and the HPM poll only send when it has
     * gone stale.
     */
    private long lastDataBeatMs = 0;
    private long lastWaveEmitMs = 0;
    private long lastWaveformEmitMs = 0;
    private long lastAutoTriggerMs = 0;
    private long lastStatusLogMs = 0;

    /** 1 或 2；为 2 时 SNORE 类启用保活，为 1 时 HPM 类启用加速度轮询 */
    private int streamMode = 1;

    /**
     * Rolling buffer of 0..255 samples trimmed from the front to MAX_WAVE_SAMPLES; every waveform
     * event sends the whole buffer.
     */
    private final ArrayDeque<Integer> waveSamples = new ArrayDeque<>();
    /**
     * True after a 55 AA status packet and false after an alt packet; it picks which
     * auto-intervention rule emitLiveStatusIfChanged runs.
     */
    private boolean lastStatusFromOemPacket = false;

    /**
     * Auto intervention starts off; background keep-alive starts on and controls the foreground
     * service and auto-reconnect.
     */
    private boolean autoInterventionEnabled = false;
    private boolean backgroundKeepAlive = true;

    /**
     * Live status snapshot filled by the status parsers, sent in onLiveStatus and getCachedState,
     * and zeroed by resetLiveStatus.
     */
    private boolean inBed = false;
    private int waveMovement = 0;
    private int waveSignal = 0;
    private int waveAlarm = 0;
    private int waveS1 = 0;
    private int waveS2 = 0;
    private int consecutiveCount = 0;
    /**
     * Count of alt packets with strong signal and low movement; a quiet packet lowers it by one,
     * and a trigger resets it.
     */
    private int altSnoreStreak = 0;
    /**
     * Weak or absent readings since the last present one; stronger non-present readings do not
     * reset it, so the weak packets need not be adjacent.
     */
    private int inBedAbsentStreak = 0;
    private long lastInBedPresentMs = 0;
    /**
     * When an alt status packet was last parsed; maybeTimeoutInBedFromWaveform uses it to tell
     * whether alt packets have stopped arriving.
     */
    private long lastAltStatusParseMs = 0;
    /**
     * Null until the first live-status emit, which lets that first emit through the throttle.
     */
    private Boolean lastEmittedInBed = null;

    /**
     * Keys already reported in the current scan; cleared at each startScan so each device is
     * emitted once per scan.
     */
    private final Set<String> seenScanMacs = new HashSet<>();
    /** 扫描时不论名称都接受的 MAC */
    private final Set<String> scanAllowMacs = new HashSet<>();
    /**
     * Keys rejected before any name or service check, unless they are also in scanAllowMacs, which
     * is tested first.
     */
    private final Set<String> scanExcludeMacs = new HashSet<>();
    private int scanSkipCount = 0;
    /**
     * Outgoing packets in FIFO order; flushWriteQueue sends them one at a time because the GATT
     * client handles one outstanding operation.
     */
    private final Queue<byte[]> writeQueue = new ArrayDeque<>();
    private boolean writeInFlight = false;
    /**
     * Consecutive write failures; above 2 the queue is dropped, and at 3 or more the HPM poll
     * stops rescheduling itself.
     */
    private int writeFailStreak = 0;
    private int setupStep = 0;

    /** 依次 enable 多个 notify，须排队等 CCCD write 完成 */
    private final ArrayDeque<BluetoothGattCharacteristic> pendingNotifyChars = new ArrayDeque<>();
    /**
     * True while a descriptor write is outstanding; it blocks both the notify queue and command
     * writes until onDescriptorWrite.
     */
    private boolean cccdInFlight = false;
    /**
     * Makes onNotificationsReady run once per setup when the notify queue drains; cleared in
     * setupPillowGatt and disconnectInternal.
     */
    private boolean notificationsReady = false;
    private Runnable hpmAccelPollRunnable;
    private long lastNotifyLogMs = 0;
    /**
     * Colon form for getRemoteDevice and separator-free key for connectedMac; both survive failed
     * attempts so retries and auto-reconnect reuse them.
     */
    private String pendingConnectFormatted = "";
    private String pendingConnectMacKey = "";

    /**
     * Callbacks arrive on a Binder thread; the ones that change state post to mainHandler so they
     * run in order with the JS-facing methods.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                // A link coming up only starts discovery; the promise waits for setupPillowGatt
                // and the notification setup.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "connected status=" + status + " attempt=" + connectAttempts);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Before the connect is resolved a drop counts as a failed attempt to retry;
                    // afterwards it is handled as an unexpected loss.
                    if (!connectResolved) {
                        Log.w(TAG, "disconnected status=" + status + " attempt=" + connectAttempts);
                        scheduleConnectRetry(
                            status != BluetoothGatt.GATT_SUCCESS
                                ? "GATT status " + status
                                : "Disconnected"
                        );
                    } else {
                        handleUnexpectedDisconnect(status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> {
                // A discovery failure is not retried: it rejects, reports disconnected and tears
                // down without a second state event.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    resolveConnectPromise(false, "Service discovery failed");
                    emitConnectionState(false, connectedMac, "Service discovery failed");
                    disconnectInternal(false);
                    return;
                }
                setupPillowGatt(gatt);
            });
        }

        // Both overloads, with and without the value argument, go to the same handler.
        @Override
        public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic
        ) {
            handleCharacteristicNotify(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            @androidx.annotation.NonNull byte[] value
        ) {
            handleCharacteristicNotify(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status
        ) {
            // Read results are handled like notifications; failed or empty reads are dropped.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                return;
            }
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                Log.i(TAG, "char read uuid=" + characteristic.getUuid() + " len=" + value.length);
                handleCharacteristicNotify(characteristic.getUuid(), value);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "" + mtu + " status=" + status);
        }

        @Override
        public void onDescriptorWrite(
            BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor,
            int status
        ) {
            mainHandler.post(() -> {
                Log.i(
                    TAG,
                    "descriptor write status=" + status + " uuid="
                        + (descriptor != null && descriptor.getCharacteristic() != null
                            ? descriptor.getCharacteristic().getUuid()
                            : "?")
                );
                // A finished descriptor write, failed or not, frees the slot, starts the next CCCD
                // write and lets waiting command writes go out.
                cccdInFlight = false;
                if (gatt != null) {
                    pumpNotifyQueue(gatt);
                }
                flushWriteQueue();
            });
        }

        @Override
        public void onCharacteristicWrite(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status
        ) {
            mainHandler.post(() -> {
                // The write slot is freed on every callback; a failure only raises the streak and
                // the packet is not resent here, and the next packet goes out 30 ms later.
                writeInFlight = false;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailStreak++;
                    Log.w(TAG, "write status=" + status + " streak=" + writeFailStreak);
                } else {
                    writeFailStreak = 0;
                }
                mainHandler.postDelayed(PillowNativeModule.this::flushWriteQueue, 30);
            });
        }
    };

    public PillowNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Events are dropped when no React instance is active; nothing is buffered for a later JS
     * load.
     */
    private void emitEvent(String eventName, WritableMap params) {
        if (!reactContext.hasActiveReactInstance()) {
            return;
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    /**
     * Besides the JS event, keeps the foreground service in step: started with the MAC when
     * connected, stopped otherwise.
     */
    private void emitConnectionState(boolean connected, String mac, String error) {
        WritableMap p = Arguments.createMap();
        p.putBoolean("connected", connected);
        if (mac != null) {
            p.putString("mac", mac);
        }
        if (error != null) {
            p.putString("error", error);
        }
        if (!TextUtils.isEmpty(deviceName)) {
            p.putString("name", deviceName);
        }
        emitEvent("onConnectionStateChange", p);
        if (connected) {
            updateForegroundService(true, mac);
        } else {
            updateForegroundService(false, null);
        }
        Log.i(
            TAG,
            "connection state connected=" + connected + " mac=" + (mac != null ? mac : "")
                + (error != null ? " err=" + error : "")
        );
    }

    /**
     * Does nothing when background keep-alive is off; failures to start or stop the service are
     * logged and ignored.
     */
    private void updateForegroundService(boolean connected, String mac) {
        if (!backgroundKeepAlive) {
            return;
        }
        try {
            Context ctx = reactContext.getApplicationContext();
            if (connected) {
                PillowBleForegroundService.start(ctx, mac);
            } else {
                PillowBleForegroundService.stop(ctx);
            }
        } catch (Exception e) {
            Log.w(TAG, "foreground service", e);
        }
    }

    private void emitScanResult(String mac, String name, int rssi) {
        WritableMap p = Arguments.createMap();
        p.putString("mac", mac);
        p.putString("name", name != null ? name : "");
        p.putInt("rssi", rssi);
        emitEvent("onScanResult", p);
    }

    private void emitSettings() {
        WritableMap p = Arguments.createMap();
        p.putInt("vibrationLevel", vibrationLevel);
        p.putInt("snoreSensitivity", snoreSensitivity);
        p.putInt("noiseSensitivity", noiseSensitivity);
        if (!TextUtils.isEmpty(connectedMac)) {
            p.putString("mac", connectedMac);
        }
        emitEvent("onSettings", p);
    }

    /**
     * Sends each byte as an unsigned int 0..255, plus bootTimeSec when known, for JS to decode.
     */
    private void emitHistoryPacket(byte[] data) {
        WritableMap p = Arguments.createMap();
        WritableArray arr = Arguments.createArray();
        for (byte b : data) {
            arr.pushInt(b & 0xff);
        }
        p.putArray("bytes", arr);
        if (bootTimeSec > 0) {
            p.putDouble("bootTimeSec", bootTimeSec);
        }
        emitEvent("onHistoryPacket", p);
    }

    /**
     * Skips only when an earlier emit exists, inBed is unchanged and less than 500 ms has passed,
     * so a change of inBed always emits. The auto-intervention check runs only after an emit, so
     * it is evaluated at most every 500 ms while inBed stays the same.
     */
    private void emitLiveStatusIfChanged() {
        long now = System.currentTimeMillis();
        if (
            lastEmittedInBed != null
                && lastEmittedInBed == inBed
                && (now - lastWaveEmitMs) < WAVE_EMIT_THROTTLE_MS
        ) {
            return;
        }
        lastWaveEmitMs = now;
        lastEmittedInBed = inBed;
        WritableMap p = Arguments.createMap();
        p.putBoolean("", inBed);
        p.putInt("movement", waveMovement);
        p.putInt("signal", waveSignal);
        p.putInt("alarm", waveAlarm);
        p.putInt("", waveS1);
        p.putInt("", waveS2);
        p.putInt("consecutiveCount", consecutiveCount);
        p.putDouble("timestamp", now);
        emitEvent("onLiveStatus", p);
        // The rule matches the packet format that was parsed last.
        if (lastStatusFromOemPacket) {
            maybeAutoTriggerIntervention();
        } else {
            maybeAutoTriggerInterventionAlt();
        }
    }

    /**
     * Allows one log line every 3 s and logs only characters 4 to 7 of the UUID text.
     */
    private void logNotifyIfNeeded(UUID uuid, int len) {
        long now = System.currentTimeMillis();
        if ((now - lastNotifyLogMs) < 3000L) {
            return;
        }
        lastNotifyLogMs = now;
        Log.i(TAG, "notify uuid=" + uuid.toString().substring(4, 8) + " len=" + len);
    }

    private void emitAntiSnoreTriggered(int vibLevel) {
        WritableMap p = Arguments.createMap();
        p.putInt("vibrationLevel", vibLevel);
        p.putDouble("timestamp", System.currentTimeMillis());
        emitEvent("onAntiSnoreTriggered", p);
    }

    /**
     * Accepts only 20-byte packets that start 55 AA. Presence is byte 3 or byte 7 equal to 1, and
     * byte 7 is also the low byte of movement: data[6]=0x01 and data[7]=0x2C give movement 300.
     */
    private boolean parseStatusPacket(byte[] data) {
        if (data.length != 20) {
            return false;
        }
        int h0 = data[0] & 0xff;
        int h1 = data[1] & 0xff;
        if (h0 != 0x55 || h1 != 0xaa) {
            return false;
        }
        lastStatusFromOemPacket = true;
        int type = data[2] & 0xff;
        int b3 = data[3] & 0xff;
        int b7 = data[7] & 0xff;
        boolean present = b3 == 1 || b7 == 1;

        waveMovement = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        waveSignal = data[8] & 0xff;
        waveAlarm = data[9] & 0xff;
        waveS1 = data[11] & 0xff;
        waveS2 = data[12] & 0xff;
        consecutiveCount = data[13] & 0xff;
        applyInBedPresent(present, waveSignal, waveMovement, "");
        long nowLog = System.currentTimeMillis();
        if ((nowLog - lastStatusLogMs) > 2000L) {
            lastStatusLogMs = nowLog;
            Log.i(
                TAG,
                "status b2=" + type
                    + "" + inBed
                    + "" + b3 + ""
                    + b7 + " signal=" + waveSignal
                    + " alarm=" + waveAlarm + " move=" + waveMovement + ""
                    + waveS1 + " samples=" + waveSamples.size()
            );
        }
        // Trend samples are added only while in bed, using signal, or S1 when signal is 0; a zero
        // sample is never appended.
        if (inBed) {
            int sigSample = waveSignal > 0 ? waveSignal : waveS1;
            if (sigSample > 0) {
                appendSignalTrendSample(sigSample);
            }
        }
        emitLiveStatusIfChanged();
        return true;
    }

    /**
     * A present reading sets inBed at once; absent readings while in bed count up and clear inBed
     * on the third, so present, absent, absent keeps inBed and a third absent clears it.
     */
    private void applyInBedPresent(boolean present, int signal, int movement, String src) {
        if (present) {
            inBedAbsentStreak = 0;
            lastInBedPresentMs = System.currentTimeMillis();
            if (!inBed) {
                Log.i(TAG, src + signal + " move=" + movement);
            }
            inBed = true;
            return;
        }
        if (!inBed) {
            return;
        }
        inBedAbsentStreak++;
        if (inBedAbsentStreak >= IN_BED_ABSENT_STREAK) {
            Log.i(
                TAG,
                src + ") absent streak sig=" + signal
            );
            inBed = false;
        }
    }

    /** 连续无床才退床，避免单包误退 */
    private void updateInBedFromAlt(int b3, int signal, int movement) {
        long now = System.currentTimeMillis();
        lastAltStatusParseMs = now;
        boolean hasBed = b3 == 1;
        // weakExit needs flag 0 together with signal at most 18 and movement at most 12; flag 0
        // with a stronger reading is not treated as an exit sign.
        boolean weakExit =
            b3 == 0 && signal <= IN_BED_EXIT_SIGNAL && movement <= IN_BED_EXIT_MOVEMENT;
        if (hasBed) {
            inBedAbsentStreak = 0;
            lastInBedPresentMs = now;
            if (!inBed) {
                Log.i(TAG, "" + b3 + "" + signal + " move=" + movement);
            }
            inBed = true;
            return;
        }
        // Example: in bed, three packets with flag 0, signal 10 and move 5 raise the streak to 1,
        // 2 and 3 and clear inBed on the third.
        if (weakExit) {
            if (!inBed) {
                return;
            }
            inBedAbsentStreak++;
            if (inBedAbsentStreak >= IN_BED_ABSENT_STREAK) {
                Log.i(
                    TAG,
                    "inBed exit alt absent streak flag=" + b3 + "" + signal
                );
                inBed = false;
            }
            return;
        }
        if (!inBed) {
            return;
        }
        // Reached only when the flag is neither 1 nor a weak 0, so this covers other flag values
        // that come with low readings.
        boolean lowSig = signal <= IN_BED_EXIT_SIGNAL
            && movement <= IN_BED_EXIT_MOVEMENT;
        if (lowSig) {
            inBedAbsentStreak++;
            if (inBedAbsentStreak >= IN_BED_ABSENT_STREAK) {
                Log.i(TAG, "" + signal + " move=" + movement);
                inBed = false;
            }
            return;
        }
        // Otherwise inBed clears only once 20 s have passed since the last flag-1 packet, for
        // example flag 0 with signal 50 for 21 s.
        if (lastInBedPresentMs > 0 && (now - lastInBedPresentMs) > IN_BED_ABSENT_TIMEOUT_MS) {
            Log.i(
                TAG,
                "" + (now - lastInBedPresentMs)
            );
            inBed = false;
            inBedAbsentStreak = 0;
        }
    }

    /**
     * Runs for raw waveform packets, which carry no presence flag, so inBed can only be cleared
     * here: by the 20 s timeout, or by a streak of low readings once alt packets have been missing
     * for over 15 s.
     */
    private void maybeTimeoutInBedFromWaveform() {
        if (!inBed) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lastInBedPresentMs > 0 && (now - lastInBedPresentMs) > IN_BED_ABSENT_TIMEOUT_MS) {
            Log.i(
                TAG,
                "inBed exit wave timeout ms=" + (now - lastInBedPresentMs)
            );
            inBed = false;
            inBedAbsentStreak = 0;
            emitLiveStatusIfChanged();
            return;
        }
        if (
            lastAltStatusParseMs > 0
                && (now - lastAltStatusParseMs) > 15_000L
                && waveSignal <= IN_BED_EXIT_SIGNAL
                && waveMovement <= IN_BED_EXIT_MOVEMENT
        ) {
            inBedAbsentStreak++;
            if (inBedAbsentStreak >= IN_BED_ABSENT_STREAK) {
                Log.i(TAG, "" + waveSignal);
                inBed = false;
                inBedAbsentStreak = 0;
                emitLiveStatusIfChanged();
            }
        }
    }

    /**
     * Clamps to 0..255, so 300 becomes 255, and drops the oldest entries beyond 200.
     */
    private void appendSignalTrendSample(int v) {
        int sample = Math.max(0, Math.min(255, v));
        waveSamples.addLast(sample);
        while (waveSamples.size() > MAX_WAVE_SAMPLES) {
            waveSamples.removeFirst();
        }
        emitWaveformUpdateThrottled();
    }

    /**
     * Accepts 20-byte packets whose byte 0 and byte 2 are 1; byte 1 is the signal and byte 3 the
     * bed flag. Alarm and consecutive count are zeroed first and kept only when bytes 9 and 13
     * fall in 1..5 and 1..40.
     */
    private boolean parseAltWaveStatusPacket(byte[] data) {
        if (data.length != 20) {
            return false;
        }
        int b0 = data[0] & 0xff;
        int b2 = data[2] & 0xff;
        if (b0 != 0x01 || b2 != 0x01) {
            return false;
        }
        lastStatusFromOemPacket = false;
        int sig = data[1] & 0xff;
        int b3 = data[3] & 0xff;
        waveSignal = sig;
        waveS1 = data[4] & 0xff;
        waveS2 = data[5] & 0xff;
        waveAlarm = 0;
        consecutiveCount = 0;

        // Bytes 6 and 7 are used as movement only when they fall in 1..2000; otherwise movement is
        // estimated from the signal change: previous movement 40 and signal going from 100 to 110
        // give 40*3/4 + 10*6 = 90, capped at 255.
        int moveField = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        if (moveField > 0 && moveField <= 2000) {
            waveMovement = moveField;
        } else {
            int delta = Math.abs(sig - lastAltSignal);
            waveMovement = Math.min(255, (waveMovement * 3) / 4 + delta * 6);
        }
        // Presence is judged with the new movement before lastAltSignal is updated for the next
        // estimate.
        updateInBedFromAlt(b3, sig, waveMovement);
        lastAltSignal = sig;

        int alarm = data[9] & 0xff;
        if (alarm >= 1 && alarm <= 5) {
            waveAlarm = alarm;
        }

        // S1 and S2 from bytes 11 and 12 replace the values taken from bytes 4 and 5 only when
        // they are non-zero.
        int s1 = data[11] & 0xff;
        int s2 = data[12] & 0xff;
        if (s1 > 0) {
            waveS1 = s1;
        }
        if (s2 > 0) {
            waveS2 = s2;
        }
        int consec = data[13] & 0xff;
        if (consec >= 1 && consec <= 40) {
            consecutiveCount = consec;
        }

        if (sig > 0) {
            appendSignalTrendSample(sig);
        }
        long nowLog = System.currentTimeMillis();
        if ((nowLog - lastStatusLogMs) > 2000L) {
            lastStatusLogMs = nowLog;
            Log.i(
                TAG,
                "" + inBed + " signal=" + sig + " flag=" + b3
                    + " move=" + waveMovement + " alarm=" + waveAlarm
                    + " consecutive=" + consecutiveCount
                    + " absentStreak=" + inBedAbsentStreak
            );
        }
        emitLiveStatusIfChanged();
        return true;
    }

    /**
     * Signal of the previous alt packet, used for the movement estimate; resetLiveStatus sets it
     * back to 0.
     */
    private int lastAltSignal = 0;

    /**
     * Matching is trimmed and case-insensitive, and names containing RADAR never pass the prefix
     * test. The result picks the HPM command packets, the notify order and the accelerometer poll.
     */
    private static boolean isHpmZzFamily(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String n = name.trim().toUpperCase(Locale.US);
        return "".equals(n)
            || "HP_PILLOW".equals(n)
            || "HPM_SNORE".equals(n)
            || (n.startsWith("") && !n.contains("RADAR"));
    }

    private boolean isHpmZzFamily() {
        return isHpmZzFamily(deviceName);
    }

    /**
     * HPM 加速计波形：`55 AA 81` + 3×int16 BE，取模长 / 32 作为样本。
     * @return true 已消费该包
     */
    private boolean parseHpmAccelWavePacket(byte[] data) {
        // Needs at least 10 bytes starting 55 AA 81; bytes 4 to 9 are three signed big-endian
        // axes. Example: x=0, y=0, z=4096 give magnitude 4096, and 4096/32 = 128; a magnitude of
        // about 8160 or more saturates at 255. It does not touch inBed or emit live status.
        if (data.length < 10) {
            return false;
        }
        int h0 = data[0] & 0xff;
        int h1 = data[1] & 0xff;
        if (h0 != 0x55 || h1 != 0xaa) {
            return false;
        }
        int cmd = data[2] & 0xff;
        if (cmd != 0x81) {
            return false;
        }
        int x = signedBe16(data[4], data[5]);
        int y = signedBe16(data[6], data[7]);
        int z = signedBe16(data[8], data[9]);
        double mag = Math.sqrt(
            (double) x * x + (double) y * y + (double) z * z
        );
        int sample = (int) Math.max(0, Math.min(255, Math.round(mag / 32.0)));
        waveSamples.addLast(sample);
        while (waveSamples.size() > MAX_WAVE_SAMPLES) {
            waveSamples.removeFirst();
        }
        lastDataBeatMs = System.currentTimeMillis();
        emitWaveformUpdateThrottled();
        return true;
    }

    /**
     * Order matters: the accelerometer format is tried first at any length, then only 20-byte
     * packets go on to the two status formats, and a 20-byte packet that matches neither is taken
     * as raw waveform samples. Other lengths are dropped after lastDataBeatMs is refreshed.
     */
    private void parseWaveData(byte[] data) {
        lastDataBeatMs = System.currentTimeMillis();
        if (parseHpmAccelWavePacket(data)) {
            return;
        }
        if (data.length != 20) {
            return;
        }
        if (parseStatusPacket(data) || parseAltWaveStatusPacket(data)) {
            return;
        }
        appendWaveformSamples(data);
        maybeTimeoutInBedFromWaveform();
    }

    /** 每字节一个样本的设备 */
    private static boolean is200HzWaveDevice(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String n = name.trim().toUpperCase(Locale.US);
        // Trimmed and case-insensitive, so any name containing SNORE_24 in any letter case
        // matches.
        return "SNORE_24".equals(n) || n.contains("SNORE_24");
    }

    private boolean is200HzWaveDevice() {
        return is200HzWaveDevice(deviceName);
    }

    /**
     * Devices with one sample per byte add all 20 bytes; the others skip byte 0 and add 19. At 20
     * per packet, ten packets fill the 200-sample buffer.
     */
    private void appendWaveformSamples(byte[] data) {
        if (is200HzWaveDevice()) {
            for (byte b : data) {
                waveSamples.addLast(b & 0xff);
            }
        } else {
            for (int i = 1; i < data.length; i++) {
                waveSamples.addLast(data[i] & 0xff);
            }
        }
        while (waveSamples.size() > MAX_WAVE_SAMPLES) {
            waveSamples.removeFirst();
        }
        emitWaveformUpdateThrottled();
    }

    /**
     * At most one event per 500 ms; samples that arrive in between stay in the buffer and go out
     * with the next event, which carries the whole buffer rather than the new samples alone.
     */
    private void emitWaveformUpdateThrottled() {
        long now = System.currentTimeMillis();
        if ((now - lastWaveformEmitMs) < WAVEFORM_EMIT_INTERVAL_MS) {
            return;
        }
        lastWaveformEmitMs = now;
        WritableMap p = Arguments.createMap();
        WritableArray arr = Arguments.createArray();
        for (int v : waveSamples) {
            arr.pushInt(v);
        }
        p.putArray("samples", arr);
        p.putDouble("timestamp", now);
        emitEvent("onWaveformUpdate", p);
    }

    /** 在床 + 报警 + 连续次数达到灵敏度时触发 */
    private void maybeAutoTriggerIntervention() {
        // Needs auto mode and a write characteristic, then in bed, a non-zero alarm and
        // consecutiveCount at least snoreSensitivity; at sensitivity 3 it fires once the count
        // reaches 3.
        if (!autoInterventionEnabled || bluetoothGatt == null || writeChar == null) {
            return;
        }
        if (!inBed || waveAlarm <= 0 || consecutiveCount < snoreSensitivity) {
            return;
        }
        fireAutoIntervention("");
    }

    /** 持续高信号 + 低体动 → 触发震动干预 */
    private void maybeAutoTriggerInterventionAlt() {
        if (!autoInterventionEnabled || bluetoothGatt == null || writeChar == null) {
            return;
        }
        if (!inBed) {
            altSnoreStreak = 0;
            return;
        }
        // hasAlarm also caps consecutiveCount at 40, the same range the alt parser accepts.
        boolean hasAlarm = waveAlarm > 0
            && consecutiveCount >= snoreSensitivity
            && consecutiveCount <= 40;
        // The threshold drops by 4 per sensitivity step with a floor of 88: sensitivity 1 needs
        // 116, 5 needs 100, and 8 or 9 need 88.
        int sigThreshold = Math.max(88, 120 - snoreSensitivity * 4);
        boolean hasSignal = waveSignal >= sigThreshold && waveMovement < 80;
        // A strong packet adds one; a quiet packet without alarm takes one away, not below 0; a
        // quiet packet with an alarm leaves the streak unchanged.
        if (hasSignal) {
            altSnoreStreak++;
        } else if (!hasAlarm) {
            altSnoreStreak = Math.max(0, altSnoreStreak - 1);
        }

        // needStreak is 6 for sensitivity 1 and 2 and sensitivity + 4 above that, so 9 at
        // sensitivity 5.
        int needStreak = Math.max(6, snoreSensitivity + 4);
        if (hasAlarm || altSnoreStreak >= needStreak) {
            fireAutoIntervention(hasAlarm ? "" : "alt-signal");
        }
    }

    /**
     * Uses a 30 s cooldown shared by both rules; a trigger clears the streak, queues the trigger
     * packet with the clamped level and tells JS. Stop-output calls also set lastAutoTriggerMs, so
     * they start a cooldown as well.
     */
    private void fireAutoIntervention(String reason) {
        long now = System.currentTimeMillis();
        if ((now - lastAutoTriggerMs) < AUTO_TRIGGER_COOLDOWN_MS) {
            return;
        }
        lastAutoTriggerMs = now;
        altSnoreStreak = 0;
        int cmdLevel = Math.max(1, Math.min(9, vibrationLevel));
        enqueueWrite(antiSnoreTriggerPacket(cmdLevel));
        Log.i(
            TAG,
            "auto anti-snore lv=" + cmdLevel
                + " reason=" + reason
                + " signal=" + waveSignal
                + " alarm=" + waveAlarm
                + " consecutive=" + consecutiveCount
        );
        emitAntiSnoreTriggered(cmdLevel);
    }

    /**
     * Zeroing the throttle timestamps and setting lastEmittedInBed to null makes the first status
     * after a reconnect go out at once. Device settings and bootTimeSec are kept.
     */
    private void resetLiveStatus() {
        inBed = false;
        waveMovement = 0;
        waveSignal = 0;
        waveAlarm = 0;
        waveS1 = 0;
        waveS2 = 0;
        consecutiveCount = 0;
        lastWaveEmitMs = 0;
        lastWaveformEmitMs = 0;
        lastAutoTriggerMs = 0;
        lastAltSignal = 0;
        altSnoreStreak = 0;
        inBedAbsentStreak = 0;
        lastInBedPresentMs = 0;
        lastAltStatusParseMs = 0;
        lastEmittedInBed = null;
        waveSamples.clear();
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager mgr =
            (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr != null ? mgr.getAdapter() : null;
    }

    /**
     * Removes ':' and '-' and uppercases, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF; there is no
     * length check here, and callers test for 12 characters.
     */
    private static String normalizeMacKey(String mac) {
        return mac.replace(":", "").replace("-", "").toUpperCase(Locale.US);
    }

    /**
     * Accepts either form; a key longer than 12 keeps its last 12 characters, and a wrong length
     * or pattern throws IllegalArgumentException, which connect turns into a rejection.
     */
    private static String formatMacWithColons(String mac) {
        String key = normalizeMacKey(mac);
        if (key.length() > 12) {
            key = key.substring(key.length() - 12);
        }
        if (key.length() != 12 || !key.matches("")) {
            throw new IllegalArgumentException("Invalid MAC: " + mac);
        }
        return String.format(
            Locale.US,
            "",
            key.substring(0, 2),
            key.substring(2, 4),
            key.substring(4, 6),
            key.substring(6, 8),
            key.substring(8, 10),
            key.substring(10, 12)
        );
    }

    /**
     * 枕头类 BLE 名（如 SNORE_xx）；雷达类名不匹配。
     */
    private static boolean isPillowDeviceName(String name) {
        // Radar names are rejected before the SNORE and prefix tests, so a radar name that
        // contains SNORE is still not a pillow.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (isLikelyRadarBleName(name)) {
            return false;
        }
        String n = name.trim().toUpperCase(Locale.US);
        if (n.contains("SNORE")) {
            return true;
        }
        if (n.startsWith("")) {
            return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive matches after trimming; only these names get the stream-mode-2
     * keepalive.
     */
    private static boolean isSnoreKeepaliveName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String n = name.trim();
        return "SNORE".equals(n) || "SNORE_24".equals(n) || "`SNORE".equals(n);
    }

    /**
     * Prefers the name from the scan result, then the record's parsed name, then walks the raw
     * advertising data. Each AD structure is a length byte, a type byte and length minus 1 data
     * bytes; type 0x09 is the complete and 0x08 the shortened local name, so bytes 05 09 41 42 43
     * 44 give ABCD.
     */
    private static String resolveAdvertisedName(String nameFromResult, ScanRecord record) {
        if (!TextUtils.isEmpty(nameFromResult)) {
            return nameFromResult.trim();
        }
        if (record == null) {
            return null;
        }
        String recordName = record.getDeviceName();
        if (!TextUtils.isEmpty(recordName)) {
            return recordName.trim();
        }
        byte[] raw = record.getBytes();
        if (raw == null || raw.length == 0) {
            return null;
        }
        int pos = 0;
        while (pos < raw.length) {
            int fieldLen = raw[pos] & 0xff;
            // A zero length ends the data, and a structure whose data would run past the array
            // stops the walk.
            if (fieldLen == 0 || pos + fieldLen >= raw.length) {
                break;
            }
            int type = raw[pos + 1] & 0xff;
            if (type == 0x09 || type == 0x08) {
                int dataLen = fieldLen - 1;
                if (dataLen > 0) {
                    try {
                        return new String(raw, pos + 2, dataLen, StandardCharsets.UTF_8).trim();
                    } catch (Exception ignored) {
                        return null;
                    }
                }
            }
            // Skips the length byte plus the structure: from pos 0 with length 2 the next
            // structure starts at 3.
            pos += fieldLen + 1;
        }
        return null;
    }

    /** 广播中是否含枕头服务 UUID */
    private static boolean hasPillowUartService(ScanRecord record) {
        // Compares uppercased UUID text against SERVICE_UUID and looks only at the advertised
        // service UUID list.
        if (record == null) {
            return false;
        }
        List<ParcelUuid> uuids = record.getServiceUuids();
        if (uuids == null) {
            return false;
        }
        String want = SERVICE_UUID.toString().toUpperCase(Locale.US);
        for (ParcelUuid uuid : uuids) {
            if (uuid != null && want.equals(uuid.getUuid().toString().toUpperCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** 雷达类 BLE 名 — 非枕头，勿当 SNORE 连 */
    private static boolean isLikelyRadarBleName(String name) {
        // A null or empty name returns false before any substring test.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String n = name.trim().toUpperCase(Locale.US);
        return n.contains("HPM_RADAR")
            || n.contains("")
            || n.contains("SMARTBED")
            || n.contains("SMART_BED")
            || n.contains("BRCARE")
            || n.contains("SMARTRADAR");
    }

    /**
     * 枕头扫描：allow/exclude 优先，其次名匹配；否则须含枕头服务且不是雷达名。
     */
    private boolean isLikelyPillowDevice(String nameFromResult, ScanRecord record, String macKey) {
        if (scanAllowMacs.contains(macKey)) {
            return true;
        }
        if (scanExcludeMacs.contains(macKey)) {
            return false;
        }
        String advName = resolveAdvertisedName(nameFromResult, record);
        if (isPillowDeviceName(advName)) {
            return true;
        }
        // A device without a pillow name still passes when it advertises the service UUID, unless
        // its name looks like a radar.
        return hasPillowUartService(record) && !isLikelyRadarBleName(advName);
    }

    private void clearConnectTimeout() {
        if (connectTimeoutRunnable != null) {
            mainHandler.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
    }

    private void resolveConnectPromise(boolean success, String error) {
        // 后台保活自动重连（无 promise）成功时也记为已连上
        if (connectResolved || (connectPromise == null && !success)) {
            return;
        }
        // The connection is marked settled and the attempt timer cancelled before the promise is
        // touched, so a later drop goes to handleUnexpectedDisconnect.
        connectResolved = true;
        clearConnectTimeout();
        Promise p = connectPromise;
        connectPromise = null;
        // With no promise, as in an auto-reconnect, only the flag and the timer change.
        if (p == null) {
            return;
        }
        if (success) {
            p.resolve(true);
        } else {
            p.reject("PILLOW_CONNECT_FAILED", error != null ? error : "connect failed");
        }
    }

    /**
     * Asks the system BluetoothManager for the GATT state of the current device rather than
     * relying on local fields; any exception counts as not connected.
     */
    private boolean isGattLinkUp() {
        if (bluetoothGatt == null || TextUtils.isEmpty(connectedMac)) {
            return false;
        }
        try {
            BluetoothManager mgr =
                (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mgr == null) {
                return false;
            }
            BluetoothDevice device = bluetoothGatt.getDevice();
            if (device == null) {
                return false;
            }
            int state = mgr.getConnectionState(device, BluetoothProfile.GATT);
            return state == BluetoothProfile.STATE_CONNECTED;
        } catch (Exception e) {
            Log.w(TAG, "isGattLinkUp", e);
            return false;
        }
    }

    /** 已连上之后链路断开：清理状态，开启后台保活时自动重连 */
    private void handleUnexpectedDisconnect(int status) {
        // Returns when everything is already torn down, so a second disconnect callback after
        // teardown does nothing.
        if (TextUtils.isEmpty(connectedMac) && bluetoothGatt == null) {
            return;
        }
        Log.w(TAG, "unexpected disconnect status=" + status + " mac=" + connectedMac);
        clearConnectTimeout();
        stopKeepalive();
        updateForegroundService(false, null);
        // The MAC is captured before the fields are cleared; pendingConnectMacKey covers a drop
        // during an auto-reconnect.
        String mac = !TextUtils.isEmpty(connectedMac) ? connectedMac : pendingConnectMacKey;
        connectPromise = null;
        connectResolved = false;
        writeQueue.clear();
        writeInFlight = false;
        writeFailStreak = 0;
        resetLiveStatus();
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception ignored) {
            }
            bluetoothGatt = null;
        }
        writeChar = null;
        connectedMac = "";
        deviceName = "";
        if (!TextUtils.isEmpty(mac)) {
            emitConnectionState(
                false,
                mac,
                status != BluetoothGatt.GATT_SUCCESS ? "GATT status " + status : "Disconnected"
            );
        }
        // Auto-reconnect runs only with background keep-alive on and restarts at attempt 1 without
        // a promise; scheduleConnectRetry returns early when no promise waits, so a failed attempt
        // is not followed by another.
        if (backgroundKeepAlive && !TextUtils.isEmpty(mac)) {
            pendingConnectFormatted = formatMacWithColons(mac);
            pendingConnectMacKey = mac;
            connectAttempts = 0;
            connectResolved = false;
            Log.i(TAG, "auto-reconnect in 2.5s mac=" + mac);
            // 排队的重连记作连接计时，断开或再次连接时一并取消
            connectTimeoutRunnable = () -> beginConnectAttempt(1);
            mainHandler.postDelayed(connectTimeoutRunnable, 2500L);
        }
    }

    private void closeGatt() {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception e) {
                Log.w(TAG, "closeGatt", e);
            }
            bluetoothGatt = null;
        }
        writeChar = null;
    }

    /**
     * Both loops reschedule themselves, so removing their pending posts is what stops them.
     */
    private void stopKeepalive() {
        if (keepaliveRunnable != null) {
            mainHandler.removeCallbacks(keepaliveRunnable);
            keepaliveRunnable = null;
        }
        if (hpmAccelPollRunnable != null) {
            mainHandler.removeCallbacks(hpmAccelPollRunnable);
            hpmAccelPollRunnable = null;
        }
    }

    /**
     * Always cancels first, so repeated calls never run two loops; it runs only for keepalive
     * names in stream mode 2, and stops rescheduling once the client or MAC is gone.
     */
    private void startKeepaliveIfNeeded() {
        stopKeepalive();
        if (!isSnoreKeepaliveName(deviceName) || streamMode != 2) {
            return;
        }
        keepaliveRunnable = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (bluetoothGatt == null || TextUtils.isEmpty(connectedMac)) {
                    return;
                }
                if ((now - lastDataBeatMs) > 6000L) {
                    // Cloned so the queued array is never the shared static constant.
                    enqueueWrite(STREAM_NODATA.clone());
                }
                mainHandler.postDelayed(this, KEEPALIVE_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(keepaliveRunnable, KEEPALIVE_INTERVAL_MS);
    }

    /** HPM：约 5s 一次加速度轮询 */
    private void startHpmAccelPollIfNeeded() {
        // The first poll runs after 2.5 s and then every 5 s, sending only if no data has arrived
        // yet or none for over 8 s. The loop ends on a lost link, a name outside the HPM family or
        // three failed writes, and only another call starts it again.
        if (hpmAccelPollRunnable != null) {
            mainHandler.removeCallbacks(hpmAccelPollRunnable);
            hpmAccelPollRunnable = null;
        }
        if (!isHpmZzFamily() || streamMode != 1) {
            return;
        }
        hpmAccelPollRunnable = new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt == null || writeChar == null || !isHpmZzFamily()) {
                    return;
                }
                if (writeFailStreak >= 3) {
                    Log.w(TAG, "hpm accel poll paused: writeFailStreak=" + writeFailStreak);
                    return;
                }
                long now = System.currentTimeMillis();
                if (lastDataBeatMs == 0L || (now - lastDataBeatMs) > 8000L) {
                    enqueueWrite(new byte[] {});
                }
                mainHandler.postDelayed(this, 5000L);
            }
        };
        mainHandler.postDelayed(hpmAccelPollRunnable, 2500L);
    }

    /**
     * Logs byte 2, the command byte in 55 AA framed packets, and tries to send right away; the
     * packet waits in the queue if a write is pending.
     */
    private void enqueueWrite(byte[] packet) {
        if (packet.length >= 3) {
            Log.d(TAG, "write cmd=" + (packet[2] & 0xff) + " len=" + packet.length);
        }
        writeQueue.offer(packet);
        flushWriteQueue();
    }

    /**
     * 停止设备输出：HPM 与 SNORE 类各发送自己的停流命令。
     */
    private void resetDeviceOutputState() {
        // Also clears the snore streak and starts the 30 s auto-trigger cooldown, so the device is
        // not re-triggered right after being told to stop.
        altSnoreStreak = 0;
        lastAutoTriggerMs = System.currentTimeMillis();
        if (isHpmZzFamily()) {
            enqueueWrite(new byte[] {});
            return;
        }
        enqueueWrite(STREAM_NODATA.clone());
    }

    private void flushWriteQueue() {
        // Nothing is sent while a CCCD or command write is pending, the queue is empty or there is
        // no write characteristic; each call sends at most one packet, and the next send comes
        // from a callback or a delayed re-flush.
        if (cccdInFlight || writeInFlight || writeQueue.isEmpty() || bluetoothGatt == null || writeChar == null) {
            return;
        }
        byte[] next = writeQueue.poll();
        if (next == null) {
            return;
        }
        writeInFlight = true;
        // Uses acknowledged writes when the characteristic supports them, no-response writes
        // otherwise, and the default type when neither property is set.
        int props = writeChar.getProperties();
        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        writeChar.setValue(next);
        boolean ok = bluetoothGatt.writeCharacteristic(writeChar);
        // A refused write is requeued at the tail, behind any waiting packets, and retried after
        // 180 ms while the streak is 1 or 2; at 3 the whole queue is dropped.
        if (!ok) {
            writeInFlight = false;
            writeFailStreak++;
            Log.w(
                TAG,
                "writeCharacteristic failed streak=" + writeFailStreak
                    + " type=" + writeChar.getWriteType()
                    + "" + writeQueue.size()
            );
            if (writeFailStreak <= 2) {
                writeQueue.offer(next);
                mainHandler.postDelayed(PillowNativeModule.this::flushWriteQueue, 180);
            } else {
                writeQueue.clear();
            }
            return;
        }
        writeFailStreak = 0;
        // For no-response writes the slot is freed here rather than waiting for
        // onCharacteristicWrite, with the next send 40 ms later.
        if (writeChar.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            writeInFlight = false;
            mainHandler.postDelayed(PillowNativeModule.this::flushWriteQueue, 40);
        }
    }

    /**
     * Frames a command as 55 AA cmd 01, the payload, then 0D 0A, so the length is payload + 6; cmd
     * 0x04 with level 5 gives 55 AA 04 01 05 0D 0A.
     */
    private static byte[] cmdWithCrLf(int cmd, byte... payload) {
        byte[] out = new byte[6 + payload.length];
        out[0] = 0x55;
        out[1] = (byte) 0xaa;
        out[2] = (byte) cmd;
        out[3] = 0x01;
        System.arraycopy(payload, 0, out, 4, payload.length);
        out[out.length - 2] = 0x0d;
        out[out.length - 1] = 0x0a;
        return out;
    }

    /**
     * The level is clamped to 1..9; HPM devices get their own packet, which does not carry the
     * level, and the others get command 0x04, the same one setVibrationLevel sends.
     */
    private byte[] testVibrationPacket(int level) {
        int cmdLevel = Math.max(1, Math.min(9, level));
        if (isHpmZzFamily()) {
            return new byte[] {};
        }
        return cmdWithCrLf(0x04, (byte) cmdLevel);
    }

    /**
     * Non-HPM devices get command 0x03 with the clamped level.
     */
    private byte[] antiSnoreTriggerPacket(int level) {
        int cmdLevel = Math.max(1, Math.min(9, level));
        if (isHpmZzFamily()) {
            return new byte[] {};
        }
        return cmdWithCrLf(0x03, (byte) cmdLevel);
    }

    /**
     * Sorted by length and header in this order: 10-byte boot/history packets, settings replies of
     * 9 or more bytes starting 55 AA 0A, 9+ byte packets with 0x86 at byte 2 carrying device time,
     * then 20-byte status or history packets; anything else only refreshes lastDataBeatMs.
     */
    private void parseSynData(byte[] data) {
        lastDataBeatMs = System.currentTimeMillis();
        if (data.length == 10) {
            // Bytes 2 to 5 are turned into text and parsed base 16 as bootTimeSec, and the packet
            // is then emitted as history.
            String timeHex = "";
            for (int i = 2; i < 6; i++) {
                timeHex += String.format(Locale.US, "", data[i] & 0xff);
            }
            if (timeHex.length() > 2) {
                bootTimeSec = Long.parseLong(timeHex, 16);
            }
            emitHistoryPacket(data);
            return;
        }
        if (data.length >= 9 && (data[0] & 0xff) == 0x55 && (data[1] & 0xff) == 0xaa && (data[2] & 0xff) == 0x0a) {
            // Bytes 4, 5 and 6 are stored as received, without the 1..9 clamp the setters apply,
            // and then sent to JS.
            vibrationLevel = data[4] & 0xff;
            snoreSensitivity = data[5] & 0xff;
            noiseSensitivity = data[6] & 0xff;
            emitSettings();
            return;
        }
        // 0x86 is tested at byte 2 without checking the 55 AA header; bytes 3 to 6 give
        // deviceTimeSec, which is emitted as onDeviceTime.
        if (data.length >= 9 && (data[2] & 0xff) == 0x86) {
            String timeHex = "";
            for (int i = 3; i < 7; i++) {
                timeHex += String.format(Locale.US, "", data[i] & 0xff);
            }
            if (timeHex.length() > 2) {
                deviceTimeSec = Long.parseLong(timeHex, 16);
                WritableMap p = Arguments.createMap();
                p.putDouble("deviceTimeSec", deviceTimeSec);
                emitEvent("onDeviceTime", p);
            }
            return;
        }
        // A 20-byte sync packet is live status when it matches either status format, and history
        // otherwise.
        if (data.length == 20) {
            if (!parseStatusPacket(data) && !parseAltWaveStatusPacket(data)) {
                emitHistoryPacket(data);
            }
        }
    }

    @ReactMethod
    public void init(ReadableMap config, Promise promise) {
        // Resolves true whenever the system has a Bluetooth adapter, even if it is turned off.
        if (getAdapter() == null) {
            promise.reject("", "Bluetooth not available");
            return;
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void setScanAllowMacs(ReadableArray macs, Promise promise) {
        // Replaces the whole set; non-string entries and keys that are not 12 characters after
        // normalizing are dropped, and the work runs on the main looper alongside scan handling.
        mainHandler.post(() -> {
            scanAllowMacs.clear();
            if (macs != null) {
                for (int i = 0; i < macs.size(); i++) {
                    if (macs.getType(i) == ReadableType.String) {
                        String key = normalizeMacKey(macs.getString(i));
                        if (key.length() == 12) {
                            scanAllowMacs.add(key);
                        }
                    }
                }
            }
            Log.i(TAG, "scan allow macs=" + scanAllowMacs.size());
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void setScanExcludeMacs(ReadableArray macs, Promise promise) {
        // Same normalizing and full replacement as the allow list.
        mainHandler.post(() -> {
            scanExcludeMacs.clear();
            if (macs != null) {
                for (int i = 0; i < macs.size(); i++) {
                    if (macs.getType(i) == ReadableType.String) {
                        String key = normalizeMacKey(macs.getString(i));
                        if (key.length() == 12) {
                            scanExcludeMacs.add(key);
                        }
                    }
                }
            }
            Log.i(TAG, "scan exclude macs=" + scanExcludeMacs.size());
            promise.resolve(true);
        });
    }

    /**
     * Starts over each time: stops any running scan, clears the hits and the skip counter, then
     * scans with no filters in low-latency mode and filters the results in handleScanResultOnMain.
     * The scan ends itself after max(timeoutMs, 3000) ms, so 1000 becomes 3000.
     */
    @ReactMethod
    public void startScan(int timeoutMs, Promise promise) {
        mainHandler.post(() -> {
            try {
                BluetoothAdapter adapter = getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    promise.reject("", "Bluetooth disabled");
                    return;
                }
                stopScanInternal();
                seenScanMacs.clear();
                scanSkipCount = 0;
                leScanner = adapter.getBluetoothLeScanner();
                if (leScanner == null) {
                    promise.reject("NO_SCANNER", "BLE scanner unavailable");
                    return;
                }
                scanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            dispatchScanResult(result);
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            if (results == null) {
                                return;
                            }
                            for (ScanResult r : results) {
                                dispatchScanResult(r);
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            // Runs on the scanner's thread and only clears the flag.
                            Log.e(TAG, "scan failed code=" + errorCode);
                            scanning = false;
                        }
                    };
                ScanSettings settings =
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // 全量扫描，再按枕头规则过滤
                leScanner.startScan(null, settings, scanCallback);
                scanning = true;
                // Reports an already connected pillow at once so it shows up in this scan's
                // results.
                emitConnectedDeviceIfScanning();
                int dur = Math.max(timeoutMs, 3000);
                stopScanRunnable = this::stopScanInternal;
                mainHandler.postDelayed(stopScanRunnable, dur);
                promise.resolve(true);
            } catch (Exception e) {
                promise.reject("SCAN_FAILED", e.getMessage(), e);
            }
        });
    }

    /**
     * Runs on the scanner thread: reads what it needs from the result there, drops addresses that
     * do not normalize to 12 characters, and posts the rest to the main looper where seenScanMacs
     * is kept.
     */
    private void dispatchScanResult(ScanResult result) {
        if (result == null || result.getDevice() == null) {
            return;
        }
        String macKey = normalizeMacKey(result.getDevice().getAddress());
        if (macKey.length() != 12) {
            return;
        }
        int rssi = result.getRssi();
        String rawName = result.getDevice().getName();
        ScanRecord record = result.getScanRecord();
        mainHandler.post(() -> handleScanResultOnMain(macKey, rssi, rawName, record));
    }

    /**
     * 已连接的设备在本次扫描中也上报一次
     */
    private void emitConnectedDeviceIfScanning() {
        // Adds the connected key to seenScanMacs so its advertisements are not reported again; the
        // rssi is a fixed -55 and the name falls back to SNORE.
        if (!scanning || !isGattLinkUp() || TextUtils.isEmpty(connectedMac)) {
            return;
        }
        if (!seenScanMacs.add(connectedMac)) {
            return;
        }
        String label = !TextUtils.isEmpty(deviceName) ? deviceName : "SNORE";
        Log.i(TAG, "scan hit (connected) mac=" + connectedMac + " name=" + label);
        emitScanResult(connectedMac, label, -55);
    }

    private void handleScanResultOnMain(String macKey, int rssi, String nameFromResult, ScanRecord record) {
        try {
            // A MAC is reported at most once per scan; rejected devices are not added to
            // seenScanMacs, so each of their advertisements is checked again and raises
            // scanSkipCount.
            if (seenScanMacs.contains(macKey)) {
                return;
            }
            String advName = resolveAdvertisedName(nameFromResult, record);
            if (!isLikelyPillowDevice(nameFromResult, record, macKey)) {
                scanSkipCount++;
                return;
            }
            seenScanMacs.add(macKey);
            // The name falls back from the advertised name to the result name, then to SNORE.
            String displayName;
            if (!TextUtils.isEmpty(advName)) {
                displayName = advName;
            } else if (isPillowDeviceName(nameFromResult)) {
                displayName = nameFromResult;
            } else {
                // 无可用名时用 SNORE 占位
                displayName = "SNORE";
            }
            Log.i(TAG, "scan hit mac=" + macKey + " name=" + displayName + " rssi=" + rssi);
            // mac is sent as the 12-character key without separators; connect accepts that form.
            emitScanResult(macKey, displayName, rssi);
        } catch (Exception e) {
            Log.w(TAG, "scan parse error mac=" + macKey, e);
        }
    }

    private Runnable stopScanRunnable;

    /**
     * Can be called when no scan runs: it cancels the auto-stop timer, calls stopScan only while
     * scanning, logs a summary and drops the callback.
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
        if (scanning) {
            Log.i(
                TAG,
                "scan done hits=" + seenScanMacs.size()
                    + " skipped=" + scanSkipCount
                    + " allowMacs=" + scanAllowMacs.size()
            );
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
     * Number of the current attempt, 1-based once an attempt has started and 0 before the first.
     */
    private int connectAttempts = 0;

    /**
     * Disconnects and closes the old client so the next attempt starts with a fresh connectGatt.
     */
    private void closeGattForRetry() {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Exception ignored) {
            }
            closeGatt();
        }
        writeChar = null;
    }

    /**
     * Ignored once resolved or when no promise waits. After attempts 1 and 2 the next one is
     * scheduled 2 s later; once attempt 3 fails the promise rejects with the reason plus the
     * count, such as "Connection timeout after 3 attempts", and the MAC fields are cleared.
     */
    private void scheduleConnectRetry(String reason) {
        if (connectResolved || connectPromise == null) {
            return;
        }
        clearConnectTimeout();
        closeGattForRetry();
        if (connectAttempts >= MAX_CONNECT_ATTEMPTS) {
            String err = reason + " after " + connectAttempts + " attempts";
            Log.e(TAG, "connect failed " + err);
            resolveConnectPromise(false, err);
            emitConnectionState(false, pendingConnectMacKey, err);
            connectedMac = "";
            deviceName = "";
            return;
        }
        Log.i(TAG, "retry in 2s: " + reason + " attempt=" + connectAttempts);
        connectTimeoutRunnable = () -> beginConnectAttempt(connectAttempts + 1);
        mainHandler.postDelayed(connectTimeoutRunnable, 2000L);
    }

    /**
     * @param attemptNo 1=autoConnect false，2+=autoConnect true
     */
    private void beginConnectAttempt(int attemptNo) {
        // Attempt 1 connects directly with a 20 s timer and later attempts use autoConnect with 30
        // s. connectedMac and deviceName are set before the link exists, and a device without a
        // name is labelled SNORE.
        try {
            BluetoothAdapter adapter = getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                resolveConnectPromise(false, "Bluetooth disabled");
                return;
            }
            if (TextUtils.isEmpty(pendingConnectFormatted) || TextUtils.isEmpty(pendingConnectMacKey)) {
                resolveConnectPromise(false, "Missing MAC");
                return;
            }

            connectAttempts = attemptNo;
            connectedMac = pendingConnectMacKey;
            // getRemoteDevice needs the colon form, which is why pendingConnectFormatted is kept.
            BluetoothDevice device = adapter.getRemoteDevice(pendingConnectFormatted);
            deviceName = device.getName() != null ? device.getName() : "SNORE";

            // 第2+次用 autoConnect=true
            boolean autoConnect = attemptNo >= 2;
            Log.i(
                TAG,
                "connect attempt=" + attemptNo + " mac=" + pendingConnectFormatted
                    + " auto=" + autoConnect
            );
            bluetoothGatt =
                device.connectGatt(
                    reactContext,
                    autoConnect,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                );
            // The timer replaces any earlier one; when it fires, the attempt counts as failed and
            // scheduleConnectRetry decides whether to go on.
            clearConnectTimeout();
            int timeoutMs = attemptNo >= 2 ? 30000 : 20000;
            connectTimeoutRunnable =
                () -> scheduleConnectRetry("Connection timeout");
            mainHandler.postDelayed(connectTimeoutRunnable, timeoutMs);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "connect failed";
            scheduleConnectRetry(msg);
        }
    }

    /**
     * Stops scanning first and resolves at once when this MAC is already linked. Otherwise it
     * tears down any previous link, which also rejects an earlier pending connect, resets
     * per-connection state, reports connected=false for the new MAC and starts attempt 1. The
     * promise settles later from onNotificationsReady, the first notification or
     * scheduleConnectRetry.
     */
    @ReactMethod
    public void connect(String mac, Promise promise) {
        mainHandler.post(() -> {
            try {
                stopScanInternal();
                BluetoothAdapter adapter = getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    promise.reject("", "Bluetooth disabled");
                    return;
                }
                String formatted = formatMacWithColons(mac);
                String macKey = normalizeMacKey(formatted);

                if (!TextUtils.isEmpty(connectedMac) && connectedMac.equals(macKey) && isGattLinkUp()) {
                    promise.resolve(true);
                    return;
                }

                disconnectInternal(false);

                connectPromise = promise;
                connectResolved = false;
                connectAttempts = 0;
                pendingConnectFormatted = formatted;
                pendingConnectMacKey = macKey;
                bootTimeSec = 0;
                deviceTimeSec = 0;
                setupStep = 0;
                writeQueue.clear();
                writeInFlight = false;
                writeFailStreak = 0;
                emitConnectionState(false, macKey, null);
                beginConnectAttempt(1);
            } catch (Exception e) {
                resolveConnectPromise(false, e.getMessage());
                promise.reject("CONNECT_FAILED", e.getMessage(), e);
            }
        });
    }

    /**
     * Timers and notify setup are cleared first so no queued step uses the client after it is
     * closed, and a pending connect promise is rejected with "Disconnected" before connectResolved
     * is reset. The connected=false event goes out only when emitState is true and a MAC was set.
     */
    private void disconnectInternal(boolean emitState) {
        clearConnectTimeout();
        stopKeepalive();
        pendingNotifyChars.clear();
        cccdInFlight = false;
        notificationsReady = false;
        updateForegroundService(false, null);
        resolveConnectPromise(false, "Disconnected");
        connectResolved = false;
        writeQueue.clear();
        writeInFlight = false;
        writeFailStreak = 0;
        resetLiveStatus();
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "disconnect", e);
            }
            closeGatt();
        }
        String leftMac = connectedMac;
        connectedMac = "";
        deviceName = "";
        if (emitState && !TextUtils.isEmpty(leftMac)) {
            emitConnectionState(false, leftMac, null);
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        mainHandler.post(() -> {
            disconnectInternal(true);
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        // Runs directly rather than through mainHandler and checks the system link state.
        promise.resolve(isGattLinkUp());
    }

    /**
     * Queues the settings request but resolves at once with the cached values; the device's answer
     * arrives later as onSettings through parseSynData.
     */
    @ReactMethod
    public void getSettings(Promise promise) {
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            enqueueWrite(new byte[] {});
            WritableMap p = Arguments.createMap();
            p.putInt("vibrationLevel", vibrationLevel);
            p.putInt("snoreSensitivity", snoreSensitivity);
            p.putInt("noiseSensitivity", noiseSensitivity);
            promise.resolve(p);
        });
    }

    @ReactMethod
    public void syncTime(Promise promise) {
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            // Sends 55 AA 06, then four bytes from two-character slices of hex parsed base 16,
            // then 0D 0A; this is the same packet syncTimeInternal builds.
            long nowSec = System.currentTimeMillis() / 1000;
            String hex = String.format(Locale.US, "", nowSec);
            enqueueWrite(
                new byte[] {
                    0x55,
                    (byte) 0xaa,
                    0x06,
                    (byte) Integer.parseInt(hex.substring(0, 2), 16),
                    (byte) Integer.parseInt(hex.substring(2, 4), 16),
                    (byte) Integer.parseInt(hex.substring(4, 6), 16),
                    (byte) Integer.parseInt(hex.substring(6, 8), 16),
                    0x0d,
                    0x0a
                }
            );
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void setVibrationLevel(int level, Promise promise) {
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            // Clamped to 1..9, so 12 becomes 9, then stored and sent as command 0x04.
            vibrationLevel = Math.max(1, Math.min(9, level));
            enqueueWrite(cmdWithCrLf(0x04, (byte) vibrationLevel));
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void setSensitivity(int snore, int noise, Promise promise) {
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            // Both values are clamped to 1..9; snoreSensitivity also sets the auto-trigger
            // thresholds.
            snoreSensitivity = Math.max(1, Math.min(9, snore));
            noiseSensitivity = Math.max(1, Math.min(9, noise));
            enqueueWrite(cmdWithCrLf(0x09, (byte) snoreSensitivity, (byte) noiseSensitivity));
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void triggerVibration(int level, Promise promise) {
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            // Starts a test vibration and, 3 s later, sends the family's stop packet if the link
            // is still there.
            vibrationLevel = Math.max(1, Math.min(9, level));
            enqueueWrite(testVibrationPacket(vibrationLevel));
            mainHandler.postDelayed(
                () -> {
                    if (bluetoothGatt != null && writeChar != null) {
                        if (isHpmZzFamily()) {
                            enqueueWrite(new byte[] {});
                        } else {
                            enqueueWrite(STREAM_NODATA.clone());
                        }
                    }
                },
                3000
            );
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void syncHistory(Promise promise) {
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            // bootTimeSec is cleared so that the value from the next 10-byte sync packet is the
            // one attached to history events.
            bootTimeSec = 0;
            enqueueWrite(new byte[] {});
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void stopDeviceOutput(Promise promise) {
        mainHandler.post(() -> {
            // Turns auto intervention off and starts the cooldown even without a link; the stop
            // packet is queued only when connected.
            autoInterventionEnabled = false;
            altSnoreStreak = 0;
            lastAutoTriggerMs = System.currentTimeMillis();
            if (bluetoothGatt != null && writeChar != null) {
                resetDeviceOutputState();
            }
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void setAutoInterventionEnabled(boolean enabled, Promise promise) {
        mainHandler.post(() -> {
            // Disabling also clears the alt streak, so counting starts from zero when it is
            // enabled again.
            autoInterventionEnabled = enabled;
            if (!enabled) {
                altSnoreStreak = 0;
            }
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void getAutoInterventionEnabled(Promise promise) {
        promise.resolve(autoInterventionEnabled);
    }

    @ReactMethod
    public void setBackgroundKeepAliveEnabled(boolean enabled, Promise promise) {
        // Turning it on starts the foreground service when a client and MAC exist; the flag also
        // decides whether handleUnexpectedDisconnect reconnects.
        mainHandler.post(() -> {
            backgroundKeepAlive = enabled;
            if (!enabled) {
                updateForegroundService(false, null);
            } else if (!TextUtils.isEmpty(connectedMac) && bluetoothGatt != null) {
                updateForegroundService(true, connectedMac);
            }
            promise.resolve(true);
        });
    }

    @ReactMethod
    public void getBackgroundKeepAliveEnabled(Promise promise) {
        promise.resolve(backgroundKeepAlive);
    }

    @ReactMethod
    public void refreshDeviceTime(Promise promise) {
        // Queues a time sync and a settings request, then resolves with the cached deviceTimeSec,
        // or 0 when unknown, not with the device's reply; fresh time arrives as onDeviceTime.
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            syncTimeInternal();
            getSettingsInternal();
            promise.resolve(deviceTimeSec > 0 ? deviceTimeSec : 0d);
        });
    }

    /** @param mode 2 以外一律按 1 处理 */
    @ReactMethod
    public void setStreamMode(int mode, Promise promise) {
        // Any value other than 2 becomes 1, so 0 or 5 give 1; both background loops restart and
        // each checks whether it applies to the current name and mode.
        mainHandler.post(() -> {
            streamMode = mode == 2 ? 2 : 1;
            startKeepaliveIfNeeded();
            startHpmAccelPollIfNeeded();
            promise.resolve(streamMode);
        });
    }

    @ReactMethod
    public void getStreamMode(Promise promise) {
        promise.resolve(streamMode);
    }

    @ReactMethod
    public void clearHistory(int days, Promise promise) {
        // Negative days become 0; 0 and 999 or more send a separate packet, and other counts go as
        // command 0x0b with a big-endian 16-bit day count, so 300 is sent as 01 2C.
        mainHandler.post(() -> {
            if (bluetoothGatt == null || writeChar == null) {
                promise.reject("NOT_CONNECTED", "Pillow not connected");
                return;
            }
            int n = Math.max(0, days);
            if (n <= 0 || n >= 999) {
                enqueueWrite(new byte[] {});
            } else {
                byte hi = (byte) ((n >> 8) & 0xff);
                byte lo = (byte) (n & 0xff);
                enqueueWrite(cmdWithCrLf(0x0b, hi, lo));
            }
            promise.resolve(true);
        });
    }

    /**
     * Reads the fields directly and sends nothing to the device; the time values appear only when
     * known.
     */
    @ReactMethod
    public void getCachedState(Promise promise) {
        WritableMap p = Arguments.createMap();
        if (!TextUtils.isEmpty(connectedMac)) {
            p.putString("mac", connectedMac);
        }
        p.putInt("vibrationLevel", vibrationLevel);
        p.putInt("snoreSensitivity", snoreSensitivity);
        p.putInt("noiseSensitivity", noiseSensitivity);
        if (bootTimeSec > 0) {
            p.putDouble("bootTimeSec", bootTimeSec);
        }
        if (deviceTimeSec > 0) {
            p.putDouble("deviceTimeSec", deviceTimeSec);
        }
        p.putBoolean("", inBed);
        p.putInt("signal", waveSignal);
        p.putInt("alarm", waveAlarm);
        p.putInt("consecutiveCount", consecutiveCount);
        p.putBoolean("autoInterventionEnabled", autoInterventionEnabled);
        p.putBoolean("backgroundKeepAlive", backgroundKeepAlive);
        p.putInt("streamMode", streamMode);
        promise.resolve(p);
    }

    /**
     * Queues the characteristic and starts the pump, which may handle it right away.
     */
    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        pendingNotifyChars.offer(characteristic);
        pumpNotifyQueue(gatt);
    }

    /** 每次只写一个 CCCD，等 onDescriptorWrite 再写下一个 */
    private void pumpNotifyQueue(BluetoothGatt gatt) {
        if (cccdInFlight) {
            return;
        }
        // An empty queue means setup is done: onNotificationsReady runs once, guarded by
        // notificationsReady.
        BluetoothGattCharacteristic characteristic = pendingNotifyChars.poll();
        if (characteristic == null) {
            if (!notificationsReady) {
                notificationsReady = true;
                Log.i(TAG, "notifications ready name=" + deviceName);
                onNotificationsReady();
            }
            return;
        }
        cccdInFlight = true;
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
        // With no CCCD, or when writeDescriptor is refused, the characteristic is skipped and the
        // next one started at once, so one bad entry does not stall setup.
        if (cccd == null) {
            Log.w(TAG, "" + characteristic.getUuid());
            cccdInFlight = false;
            pumpNotifyQueue(gatt);
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean ok = gatt.writeDescriptor(cccd);
        Log.i(TAG, "enable notify " + characteristic.getUuid() + " writeDesc=" + ok);
        if (!ok) {
            cccdInFlight = false;
            pumpNotifyQueue(gatt);
        }
    }

    /** 所有 notify 已订阅后再发 handshake */
    private void onNotificationsReady() {
        // HPM devices get two family commands 600 ms apart and then the accelerometer poll; the
        // others request a 247-byte MTU, queue the handshake, time sync, settings request and
        // stop-output packet in that order, and start the keepalive. The promise is resolved here
        // unless a notification already did it, and the queue is flushed in case CCCD writes held
        // writes back.
        if (isHpmZzFamily()) {
            writeFailStreak = 0;
            enqueueWrite(new byte[] {});
            mainHandler.postDelayed(() -> {
                if (bluetoothGatt != null && writeChar != null && isHpmZzFamily()) {
                    enqueueWrite(new byte[] {});
                    startHpmAccelPollIfNeeded();
                }
            }, 600);
        } else {
            if (bluetoothGatt != null) {
                try {
                    bluetoothGatt.requestMtu(247);
                } catch (Exception e) {
                    Log.w(TAG, "requestMtu", e);
                }
            }
            enqueueWrite(HANDSHAKE.clone());
            syncTimeInternal();
            getSettingsInternal();
            resetDeviceOutputState();
            startKeepaliveIfNeeded();
        }
        if (!connectResolved) {
            resolveConnectPromise(true, null);
            emitConnectionState(true, connectedMac, null);
        }
        flushWriteQueue();
    }

    /**
     * Logs each service and characteristic with its property bits, for diagnostics.
     */
    private void logGattTree(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "gatt tree empty");
            return;
        }
        for (BluetoothGattService svc : services) {
            if (svc == null) {
                continue;
            }
            Log.i(TAG, "" + svc.getUuid());
            List<BluetoothGattCharacteristic> chars = svc.getCharacteristics();
            if (chars == null) {
                continue;
            }
            for (BluetoothGattCharacteristic ch : chars) {
                if (ch == null) {
                    continue;
                }
                Log.i(TAG, "  char=" + ch.getUuid() + " props=" + ch.getProperties());
            }
        }
    }

    /**
     * Candidates are tried in the given order across all services, so the first candidate found
     * anywhere wins over a later candidate in an earlier service.
     */
    private static BluetoothGattCharacteristic findCharacteristic(
        BluetoothGatt gatt,
        UUID... candidates
    ) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null) {
            return null;
        }
        for (UUID uuid : candidates) {
            if (uuid == null) {
                continue;
            }
            for (BluetoothGattService svc : services) {
                if (svc == null) {
                    continue;
                }
                BluetoothGattCharacteristic ch = svc.getCharacteristic(uuid);
                if (ch != null) {
                    return ch;
                }
            }
        }
        return null;
    }

    /** 先就绪 notify，再 handshake → getSettings */
    private void setupPillowGatt(BluetoothGatt gatt) {
        logGattTree(gatt);
        pendingNotifyChars.clear();
        cccdInFlight = false;
        notificationsReady = false;

        BluetoothGattCharacteristic gatt80 = findCharacteristic(
            gatt,
            GATT80_UUID,
            GATT80_ALT_UUID,
            ALT_CHAR_UUID
        );
        BluetoothGattCharacteristic wave =
            findCharacteristic(gatt, WAVE_DATA_UUID);
        BluetoothGattCharacteristic syn =
            findCharacteristic(gatt, SYN_DATA_UUID);

        // Used when no known write UUID exists: the first characteristic in SERVICE_UUID that has
        // a write property.
        if (gatt80 == null) {
            BluetoothGattService svc = gatt.getService(SERVICE_UUID);
            if (svc != null && svc.getCharacteristics() != null) {
                for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
                    if (ch == null) {
                        continue;
                    }
                    int props = ch.getProperties();
                    if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        gatt80 = ch;
                        Log.w(TAG, "fallback write char=" + ch.getUuid());
                        break;
                    }
                }
            }
        }

        // Setup needs a write characteristic plus at least one of the wave and sync sources;
        // otherwise the connect fails with no retry.
        if (gatt80 == null || (wave == null && syn == null)) {
            Log.e(
                TAG,
                "characteristics missing write=" + (gatt80 != null)
                    + "" + (syn != null) + " wave=" + (wave != null)
                    + " name=" + deviceName
            );
            resolveConnectPromise(false, "Pillow characteristics missing");
            emitConnectionState(false, connectedMac, "Characteristics missing");
            disconnectInternal(false);
            return;
        }

        writeChar = gatt80;
        setupStep = 1;

        // HPM devices subscribe to wave before sync and the others sync before wave; the
        // descriptor writes run in that order.
        if (isHpmZzFamily()) {
            if (wave != null) {
                enableNotification(gatt, wave);
            }
            if (syn != null) {
                enableNotification(gatt, syn);
            }
        } else {
            if (syn != null) {
                enableNotification(gatt, syn);
            }
            if (wave != null) {
                enableNotification(gatt, wave);
            }
        }

        if (pendingNotifyChars.isEmpty() && !cccdInFlight) {
            notificationsReady = true;
            onNotificationsReady();
        }
    }

    /**
     * Same packet as syncTime but without a promise; used during setup and by refreshDeviceTime.
     */
    private void syncTimeInternal() {
        long nowSec = System.currentTimeMillis() / 1000;
        String hex = String.format(Locale.US, "", nowSec);
        enqueueWrite(
            new byte[] {
                0x55,
                (byte) 0xaa,
                0x06,
                (byte) Integer.parseInt(hex.substring(0, 2), 16),
                (byte) Integer.parseInt(hex.substring(2, 4), 16),
                (byte) Integer.parseInt(hex.substring(4, 6), 16),
                (byte) Integer.parseInt(hex.substring(6, 8), 16),
                0x0d,
                0x0a
            }
        );
    }

    private void getSettingsInternal() {
        enqueueWrite(new byte[] {});
    }

    /**
     * Two's-complement big-endian: FF FE gives 65534 - 65536 = -2, while 7F FF stays 32767.
     */
    private static int signedBe16(byte hi, byte lo) {
        int v = ((hi & 0xff) << 8) | (lo & 0xff);
        if (v >= 0x8000) {
            v -= 0x10000;
        }
        return v;
    }

    /**
     * Drops null or empty data, copies the bytes and finishes on the main looper. The wave UUID
     * goes to parseWaveData, the sync UUID tries the accelerometer format and then parseSynData,
     * and other UUIDs are parsed only for HPM devices. Any notification while the connect is
     * unresolved counts as success, so data that arrives before onNotificationsReady settles the
     * promise.
     */
    private void handleCharacteristicNotify(UUID uuid, byte[] data) {
        if (uuid == null || data == null || data.length == 0) {
            return;
        }
        byte[] copy = data.clone();
        mainHandler.post(() -> {
            logNotifyIfNeeded(uuid, copy.length);
            Log.i(
                TAG,
                "notify uuid=" + uuid + " len=" + copy.length
                    + " head=" + String.format(Locale.US, "",
                    copy[0] & 0xff,
                    copy.length > 1 ? copy[1] & 0xff : 0,
                    copy.length > 2 ? copy[2] & 0xff : 0
                )
            );
            if (WAVE_DATA_UUID.equals(uuid)) {
                parseWaveData(copy);
            } else if (SYN_DATA_UUID.equals(uuid)) {
                if (!parseHpmAccelWavePacket(copy)) {
                    parseSynData(copy);
                }
            } else if (isHpmZzFamily()) {
                if (!parseHpmAccelWavePacket(copy)) {
                    parseWaveData(copy);
                }
            }
            if (!connectResolved && bluetoothGatt != null) {
                resolveConnectPromise(true, null);
                emitConnectionState(true, connectedMac, null);
            }
        });
    }
}
