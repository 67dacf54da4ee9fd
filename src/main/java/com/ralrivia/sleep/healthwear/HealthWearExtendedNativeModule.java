/*
 * Exposes a wearable SDK's settings, measurements, firmware upgrade and ECG history download to
 * React Native JavaScript as promise-returning methods. Most methods pass their arguments to a
 * static YCBTClient call and resolve with whether the callback's code was 0, so they report
 * failure as false rather than rejecting. Firmware progress goes to JavaScript as device events
 * through emit. The ECG download filters raw bytes into display samples and guards its promise
 * with a timeout on the main-looper handler, which the AI diagnosis request also uses.
 */
package com.ralrivia.sleep.healthwear;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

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
import com.yucheng.ycbtsdk.upgrade.DfuCallBack;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HealthWearExtendedNativeModule extends ReactContextBaseJavaModule {
    private static final String TAG = "HealthWearExtended";
    private static final String MODULE_NAME = "HealthWearExtendedModule";
    /**
     * Ninety seconds; if the ECG callback has not arrived by then, the download promise is
     * rejected.
     */
    private static final long ECG_DOWNLOAD_TIMEOUT_MS = 90_000L;

    private final ReactApplicationContext reactContext;
    /**
     * Bound to the main looper, so the ECG timeout and the diagnosis request both run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HealthWearExtendedNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Events are silently dropped when no React instance is active, so progress sent while
     * JavaScript is not running is lost rather than raising an error.
     */
    private void emit(String eventName, WritableMap params) {
        if (reactContext.hasActiveReactInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        }
    }

    @ReactMethod
    public void setHeartMonitor(boolean enabled, int intervalMinutes, Promise promise) {
        // Zero or negative intervals are raised to 1, so the SDK always receives at least 10; for
        // example, 5 minutes is sent as 50.
        int interval = Math.max(1, intervalMinutes);
        YCBTClient.settingHeartMonitor(enabled ? 1 : 0, interval * 10,
            (code, ratio, resultMap) -> {
                // Resolves true or false and never rejects, so callers must check the boolean.
                promise.resolve(code == 0);
            });
    }

    @ReactMethod
    public void setTemperatureMonitor(boolean enabled, int intervalMinutes, Promise promise) {
        int interval = Math.max(1, intervalMinutes);
        YCBTClient.settingTemperatureMonitor(enabled, interval * 10,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void setHeartAlarm(boolean enabled, int maxBpm, Promise promise) {
        // maxBpm is passed through unchecked, and the third argument is always 0.
        YCBTClient.settingHeartAlarm(enabled ? 1 : 0, maxBpm, 0,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void setSpo2Alarm(boolean enabled, int minimumPercent, Promise promise) {
        YCBTClient.settingBloodOxygenAlarm(enabled ? 1 : 0, minimumPercent,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void setTemperatureAlarm(boolean enabled, int maxTemp, Promise promise) {
        YCBTClient.settingTemperatureAlarm(enabled, maxTemp,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void setStepGoal(int steps, Promise promise) {
        // Step and sleep goals share settingGoal and differ in the first argument; each call fills
        // only its own value and sends 0 for the others.
        YCBTClient.settingGoal(0, steps, 0, 0,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void setSleepGoal(int minutes, Promise promise) {
        YCBTClient.settingGoal(3, 0, minutes, 0,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void setUserProfile(ReadableMap profile, Promise promise) {
        // Missing keys fall back to 170, 65, 0 and 30; for example, {age: 40} sends 170, 65, 0,
        // 40.
        int height = profile.hasKey("height") ? profile.getInt("height") : 170;
        int weight = profile.hasKey("weight") ? profile.getInt("weight") : 65;
        int sex = profile.hasKey("sex") ? profile.getInt("sex") : 0;
        int age = profile.hasKey("age") ? profile.getInt("age") : 30;
        YCBTClient.settingUserInfo(height, weight, sex, age,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void findDevice(Promise promise) {
        // All three arguments are fixed; the promise resolves true only when the callback code is
        // 0.
        YCBTClient.appFindDevice(1, 5, 2,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void getMeasurementFunction(Promise promise) {
        YCBTClient.getMeasurementFunction((code, ratio, resultMap) -> {
            WritableMap result = Arguments.createMap();
            result.putInt("code", code);
            // The byte array is copied only when "data" holds a byte[]; otherwise the result
            // carries just the code.
            if (resultMap != null && resultMap.get("data") instanceof byte[]) {
                byte[] bytes = (byte[]) resultMap.get("data");
                WritableArray arr = Arguments.createArray();
                for (byte b : bytes) {
                    // Masking turns Java's signed byte into 0 to 255; for example, byte -1 becomes
                    // 255.
                    arr.pushInt(b & 255);
                }
                result.putArray("bytes", arr);
            }
            promise.resolve(result);
        });
    }

    @ReactMethod
    public void startBloodMeasurement(ReadableMap profile, Promise promise) {
        // Each field missing from the map takes the default shown, so an empty map still starts a
        // measurement.
        int type = profile.hasKey("type") ? profile.getInt("type") : 0;
        int calibSbp = profile.hasKey("sbp") ? profile.getInt("sbp") : 120;
        int calibDbp = profile.hasKey("dbp") ? profile.getInt("dbp") : 80;
        int calibHeart = profile.hasKey("heart") ? profile.getInt("heart") : 70;
        int height = profile.hasKey("height") ? profile.getInt("height") : 170;
        int weight = profile.hasKey("weight") ? profile.getInt("weight") : 65;
        int age = profile.hasKey("age") ? profile.getInt("age") : 30;
        int sex = profile.hasKey("sex") ? profile.getInt("sex") : 0;
        YCBTClient.appStartBloodMeasurement(type, calibSbp, calibDbp, calibHeart, height, weight, age, sex,
            (code, ratio, resultMap) -> {
                WritableMap result = Arguments.createMap();
                result.putInt("code", code);
                if (resultMap != null) {
                    Object sbp = resultMap.get("sbp");
                    Object dbp = resultMap.get("dbp");
                    // Only Number values are copied, and intValue truncates; for example, 120.7
                    // becomes 120.
                    if (sbp instanceof Number) result.putInt("sbp", ((Number) sbp).intValue());
                    if (dbp instanceof Number) result.putInt("dbp", ((Number) dbp).intValue());
                }
                // Unlike the setters, a nonzero code rejects, and any sbp or dbp read above is not
                // returned.
                if (code == 0) {
                    promise.resolve(result);
                } else {
                    promise.reject("BP_MEASURE_FAILED", "血压测量失败 code=" + code);
                }
            });
    }

    @ReactMethod
    public void appRunMode(int modeType, int timeoutSeconds, Promise promise) {
        YCBTClient.appRunMode(modeType, timeoutSeconds,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void appRunModeEnd(int modeType, Promise promise) {
        YCBTClient.appRunModeEnd(modeType,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }

    @ReactMethod
    public void isForceOta(Promise promise) {
        // Answered synchronously from the SDK, without a device callback.
        promise.resolve(YCBTClient.isForceOta());
    }

    @ReactMethod
    public void setOtaMode(boolean forceOta, Promise promise) {
        YCBTClient.setOta(forceOta);
        // Resolves as soon as the flag is set; nothing is waited for.
        promise.resolve(null);
    }

    @ReactMethod
    public void startOtaUpgrade(String firmwarePath, Promise promise) {
        String mac = YCBTClient.getBindDeviceMac();
        // A null or empty bound MAC rejects before any upgrade starts.
        if (TextUtils.isEmpty(mac)) {
            promise.reject("NO_MAC", "未绑定设备 MAC");
            return;
        }
        YCBTClient.upgradeFirmware(reactContext, mac, "", firmwarePath, new DfuCallBack() {
            @Override public void connecting() { }
            @Override public void connected() { }
            @Override public void disconnect() { }
            // Progress is the only callback forwarded as an event; connection callbacks are
            // ignored.
            @Override public void progress(int progress) {
                WritableMap params = Arguments.createMap();
                params.putInt("progress", progress);
                emit("onOtaProgress", params);
            }
            // success and latest both resolve null, so JavaScript cannot tell an upgrade apart
            // from an already current device.
            @Override public void success() { promise.resolve(null); }
            @Override public void failed(String message) { promise.reject("OTA_FAILED", message); }
            @Override public void error(String message) { promise.reject("OTA_ERROR", message); }
            @Override public void latest() { promise.resolve(null); }
        });
    }

    @ReactMethod
    public void downloadEcgRecord(int index, Promise promise) {
        // Settles the promise exactly once, whether by timeout, result or error.
        final AtomicBoolean settled = new AtomicBoolean(false);
        // Rejects only if neither the SDK callback nor the outer catch has settled the promise
        // first.
        final Runnable timeout = () -> {
            if (settled.compareAndSet(false, true)) {
                promise.reject("ECG_DOWNLOAD_TIMEOUT", "下载心电图历史超时");
            }
        };
        // The timer is armed before the SDK call, so a callback that never arrives still ends the
        // promise within 90 seconds.
        mainHandler.postDelayed(timeout, ECG_DOWNLOAD_TIMEOUT_MS);
        try {
            try {
                // An init failure is only logged and the download continues; if filtering later
                // throws, the inner catch reports it as ECG_PARSE_FAILED.
                AITools.getInstance().init();
            } catch (Exception e) {
                Log.w(TAG, "AITools.init", e);
            }
            YCBTClient.collectEcgDataWithIndex(index, (code, ratio, resultMap) -> {
                // A callback that arrives after the timeout has fired returns here without
                // touching the promise.
                if (!settled.compareAndSet(false, true)) {
                    return;
                }
                // The callback won, so the pending timeout is cancelled.
                mainHandler.removeCallbacks(timeout);
                // Success needs code 0 and a byte[] under "data"; anything else rejects with the
                // code in the message.
                if (code == 0 && resultMap != null && resultMap.get("data") instanceof byte[]) {
                    try {
                        byte[] data = (byte[]) resultMap.get("data");
                        List<Integer> wave = AITools.getInstance().ecgRealWaveFiltering(data);
                        // A new PersonState is created for each download, so that instance carries
                        // nothing from one download to the next.
                        List<Integer> display = wave == null
                            ? null
                            : new HealthWearEcgWaveUtil.PersonState().append(wave);
                        WritableArray arr = Arguments.createArray();
                        if (display != null) {
                            for (Integer v : display) {
                                // Null entries are skipped, so "samples" can be shorter than the
                                // list it came from.
                                if (v != null) {
                                    arr.pushInt(v);
                                }
                            }
                        }
                        WritableMap result = Arguments.createMap();
                        result.putArray("samples", arr);
                        // sampleCount is the size of the filtered wave, not of the display
                        // samples; for example, a 1000-point wave reports 1000 whatever length
                        // "samples" has.
                        result.putInt("sampleCount", wave != null ? wave.size() : 0);
                        promise.resolve(result);
                    } catch (Exception e) {
                        promise.reject("ECG_PARSE_FAILED", e.getMessage(), e);
                    }
                } else {
                    promise.reject("ECG_DOWNLOAD_FAILED", "下载失败 code=" + code);
                }
            });
        } catch (Exception e) {
            // A synchronous throw from the SDK call cancels the timer and rejects unless something
            // has already settled the promise.
            mainHandler.removeCallbacks(timeout);
            if (settled.compareAndSet(false, true)) {
                promise.reject("ECG_DOWNLOAD_FAILED", e.getMessage(), e);
            }
        }
    }

    @ReactMethod
    public void getEcgAiDiagnosis(Promise promise) {
        // The request is started on the main thread; its result gets aiStatus "ok" when
        // hasUsefulAi accepts it and "partial" otherwise, and it always resolves.
        mainHandler.post(() -> HealthWearEcgAiHelper.requestDiagnosis(mainHandler, diag -> {
            diag.putString("aiStatus", HealthWearEcgAiHelper.hasUsefulAi(diag) ? "ok" : "partial");
            promise.resolve(diag);
        }));
    }

    @ReactMethod
    public void deleteEcgRecord(double time, Promise promise) {
        // JavaScript numbers arrive as double; the cast drops any fraction, so 1700000000000.9
        // becomes 1700000000000.
        long timestamp = (long) time;
        // The first argument is always 0; the promise resolves with whether the code was 0.
        YCBTClient.deleteHistoryListData(0, timestamp,
            (code, ratio, resultMap) -> promise.resolve(code == 0));
    }
}
