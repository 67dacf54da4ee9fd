/*
 * Turns ECG results from the ycbtsdk AITools singleton into React maps for JavaScript.
 * finalizeStopResult and requestDiagnosis race the SDK's asynchronous diagnosis against a
 * 15-second timeout on the given handler, sharing an AtomicBoolean so the caller's callback fires
 * at most once per call. Both build their maps through buildResult, which reads the SDK's current
 * values whenever no result bean is passed. buildStopResult adds the sample count, fallbacks and
 * an aiStatus. mergeInto then copies the known keys onto a caller's map.
 */
package com.ralrivia.sleep.healthwear;

import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.yucheng.ycbtsdk.AITools;
import com.yucheng.ycbtsdk.bean.AIDataBean;
import com.yucheng.ycbtsdk.bean.HealthNormBean;

import java.util.concurrent.atomic.AtomicBoolean;

final class HealthWearEcgAiHelper {
    private static final String TAG = "HealthWearEcgAi";
    /**
     * Below 2800 samples the SDK diagnosis is skipped entirely, and the stop result is marked
     * insufficient.
     */
    static final int MIN_SAMPLES_FOR_AI = 2800;
    private static final long DIAGNOSIS_TIMEOUT_MS = 15000L;

    interface DiagnosisCallback {
        void onResult(WritableMap aiResult);
    }

    private HealthWearEcgAiHelper() {}

    static void finalizeStopResult(
            Handler mainHandler,
            int sampleCount,
            int heartRateFallback,
            int hrvFallback,
            DiagnosisCallback callback) {
        // The fallback still goes through buildResult(null), so it reads whatever result the SDK
        // currently holds instead of returning an empty map.
        Runnable fallback = () -> callback.onResult(buildStopResult(null, sampleCount, heartRateFallback, hrvFallback));
        if (sampleCount < MIN_SAMPLES_FOR_AI) {
            // This short path calls back synchronously on the caller's thread, unlike the
            // handler-posted paths below.
            fallback.run();
            return;
        }
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable timeoutRunnable =
                () -> {
                    // Whichever of the timeout, the SDK callback or the exception sets done first
                    // wins; the others return without calling back.
                    if (!done.compareAndSet(false, true)) return;
                    Log.w(TAG, "getAIDiagnosisResult timeout after " + DIAGNOSIS_TIMEOUT_MS + "ms");
                    fallback.run();
                };
        mainHandler.postDelayed(timeoutRunnable, DIAGNOSIS_TIMEOUT_MS);
        try {
            // The SDK result is moved onto the handler before done is checked, so the callback and
            // the timeout run on the same looper.
            AITools.getInstance().getAIDiagnosisResult(res -> mainHandler.post(() -> {
                if (!done.compareAndSet(false, true)) return;
                mainHandler.removeCallbacks(timeoutRunnable);
                callback.onResult(buildStopResult(res, sampleCount, heartRateFallback, hrvFallback));
            }));
        } catch (Exception e) {
            Log.w(TAG, "getAIDiagnosisResult", e);
            // If the call throws, the timeout is cancelled and the fallback runs immediately on
            // this thread.
            mainHandler.removeCallbacks(timeoutRunnable);
            if (done.compareAndSet(false, true)) {
                fallback.run();
            }
        }
    }

    /** Asks the SDK for an AI diagnosis; falls back to the locally available values on timeout or error. */
    static void requestDiagnosis(Handler mainHandler, DiagnosisCallback callback) {
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable fallback = () -> callback.onResult(buildLocalResult());
        Runnable timeoutRunnable =
                () -> {
                    if (!done.compareAndSet(false, true)) return;
                    Log.w(TAG, "history getAIDiagnosisResult timeout after " + DIAGNOSIS_TIMEOUT_MS + "ms");
                    fallback.run();
                };
        mainHandler.postDelayed(timeoutRunnable, DIAGNOSIS_TIMEOUT_MS);
        try {
            AITools.getInstance().getAIDiagnosisResult(res -> mainHandler.post(() -> {
                if (!done.compareAndSet(false, true)) return;
                mainHandler.removeCallbacks(timeoutRunnable);
                callback.onResult(buildResult(res));
            }));
        } catch (Exception e) {
            Log.w(TAG, "history getAIDiagnosisResult", e);
            mainHandler.removeCallbacks(timeoutRunnable);
            if (done.compareAndSet(false, true)) {
                // Unlike finalizeStopResult, the fallback here is posted, so the callback always
                // arrives through the handler.
                mainHandler.post(fallback);
            }
        }
    }

    static boolean hasUsefulAi(WritableMap ai) {
        // A positive heartRateFallback added by buildStopResult counts here, so a stop result can
        // be useful with no SDK data at all.
        return ai.hasKey("heartRate") || ai.hasKey("hrv") || ai.hasKey("qrstype");
    }

    static boolean isNoiseQrsType(WritableMap ai) {
        // A qrstype of 14 demotes an otherwise usable result to partial in buildStopResult.
        return ai.hasKey("qrstype") && ai.getInt("qrstype") == 14;
    }

    static WritableMap buildStopResult(AIDataBean bean, int sampleCount, int heartRateFallback, int hrvFallback) {
        WritableMap result = buildResult(bean);
        result.putInt("sampleCount", sampleCount);
        // A positive heart rate fallback overwrites any heartRate from the SDK, while the hrv
        // fallback is used only when the SDK gave none.
        if (heartRateFallback > 0) {
            result.putInt("heartRate", heartRateFallback);
        }
        if (!result.hasKey("hrv") && hrvFallback > 0) {
            result.putInt("hrv", hrvFallback);
        }
        String aiStatus;
        // With 3000 samples, no SDK data and heartRateFallback 72, heartRate is 72 and the status
        // is ok. The same with qrstype 14 gives partial. With 2000 samples the status is
        // insufficient whatever the data.
        if (sampleCount < MIN_SAMPLES_FOR_AI) {
            aiStatus = "insufficient";
        } else if (!hasUsefulAi(result) || isNoiseQrsType(result)) {
            aiStatus = "partial";
        } else {
            aiStatus = "ok";
        }
        result.putString("aiStatus", aiStatus);
        Log.i(TAG,
                "buildStopResult samples=" + sampleCount + " status=" + aiStatus
                        + " qrstype=" + (result.hasKey("qrstype") ? result.getInt("qrstype") : -1)
                        + " hr=" + (result.hasKey("heartRate") ? result.getInt("heartRate") : -1));
        return result;
    }

    static WritableMap buildLocalResult() {
        return buildResult(null);
    }

    private static WritableMap buildResult(AIDataBean bean) {
        WritableMap ai = Arguments.createMap();
        try {
            // A passed bean supplies heartRate, qrstype and atrialFibrillation. hrv, heart and the
            // norm fields are read from the SDK singleton either way.
            AIDataBean data = bean != null ? bean : AITools.getInstance().getAIResult();
            if (data != null) {
                // Only positive values are written, so zero or negative SDK readings appear as
                // missing keys rather than zeros. atrialFibrillation is the exception and is
                // written whenever data exists.
                if (data.heart > 0) {
                    ai.putInt("heartRate", data.heart);
                }
                if (data.qrstype > 0) {
                    ai.putInt("qrstype", data.qrstype);
                }
                ai.putBoolean("atrialFibrillation", data.is_atrial_fibrillation);
            }
            int hrv = AITools.getInstance().getHRV();
            int heart = AITools.getInstance().getHeart();
            if (hrv > 0) {
                ai.putInt("hrv", hrv);
            }
            if (heart > 0) {
                ai.putInt("heart", heart);
            }
            HealthNormBean norm = AITools.getInstance().getHealthNorm();
            if (norm != null) {
                if (norm.hrvNorm > 0) ai.putDouble("hrvNorm", norm.hrvNorm);
                if (norm.pressure > 0) ai.putDouble("pressure", norm.pressure);
                if (norm.body > 0) ai.putDouble("bodyIndex", norm.body);
                if (norm.heavyLoad > 0) ai.putDouble("heavyLoad", norm.heavyLoad);
                if (norm.respiratoryRate > 0) ai.putInt("respiratoryRate", norm.respiratoryRate);
                if (norm.sympatheticParasympathetic > 0) {
                    ai.putDouble("sympatheticParasympathetic", norm.sympatheticParasympathetic);
                }
            }
        } catch (Exception e) {
            // Any SDK exception is logged and the map built so far is returned, so callers may get
            // a partial or empty map.
            Log.w(TAG, "buildLocalResult", e);
        }
        return ai;
    }

    static void mergeInto(WritableMap target, WritableMap ai) {
        // Only keys present in ai are copied, each overwriting the target's value. Absent keys
        // leave the target unchanged, and keys not listed here are not copied.
        if (ai.hasKey("sampleCount")) {
            target.putInt("sampleCount", ai.getInt("sampleCount"));
        }
        if (ai.hasKey("aiStatus")) {
            target.putString("aiStatus", ai.getString("aiStatus"));
        }
        if (ai.hasKey("heartRate")) {
            target.putInt("heartRate", ai.getInt("heartRate"));
        }
        if (ai.hasKey("heart")) {
            target.putInt("heart", ai.getInt("heart"));
        }
        if (ai.hasKey("hrv")) {
            target.putInt("hrv", ai.getInt("hrv"));
        }
        if (ai.hasKey("qrstype")) {
            target.putInt("qrstype", ai.getInt("qrstype"));
        }
        if (ai.hasKey("atrialFibrillation")) {
            target.putBoolean("atrialFibrillation", ai.getBoolean("atrialFibrillation"));
        }
        if (ai.hasKey("hrvNorm")) {
            target.putDouble("hrvNorm", ai.getDouble("hrvNorm"));
        }
        if (ai.hasKey("pressure")) {
            target.putDouble("pressure", ai.getDouble("pressure"));
        }
        if (ai.hasKey("bodyIndex")) {
            target.putDouble("bodyIndex", ai.getDouble("bodyIndex"));
        }
        if (ai.hasKey("heavyLoad")) {
            target.putDouble("heavyLoad", ai.getDouble("heavyLoad"));
        }
        if (ai.hasKey("respiratoryRate")) {
            target.putInt("respiratoryRate", ai.getInt("respiratoryRate"));
        }
        if (ai.hasKey("sympatheticParasympathetic")) {
            target.putDouble("sympatheticParasympathetic", ai.getDouble("sympatheticParasympathetic"));
        }
    }
}
