/*
 * Exposes a React Native module named SleepAlipay whose pay method hands a prepared order string
 * to the Alipay SDK. The blocking PayTask.payV2 call runs on its own thread. Its result map is
 * then posted back to the main looper, where the JS promise resolves with resultStatus, result and
 * memo.
 */
package com.ralrivia.sleep.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

/** 调起支付宝 App 完成支付。 */
public class SleepAlipayModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "SleepAlipay";
    /**
     * Bound to the main looper, so the promise is settled on the main thread rather than on the
     * worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SleepAlipayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void pay(String orderInfo, Promise promise) {
        // The activity check runs first, so a missing page is reported even when orderInfo is also
        // empty.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "当前没有可调起支付宝的页面");
            return;
        }
        if (orderInfo == null || orderInfo.isEmpty()) {
            promise.reject("EMPTY_ORDER", "支付参数为空");
            return;
        }
        // payV2 blocks until the Alipay flow returns, so it runs on a separate, named thread.
        new Thread(
                () -> {
                    PayTask task = new PayTask(activity);
                    Map<String, String> result = task.payV2(orderInfo, true);
                    mainHandler.post(
                            () -> {
                                WritableMap map = Arguments.createMap();
                                // Keys are copied as they are; a key absent from the result map
                                // becomes a null string in the JS object.
                                map.putString("resultStatus", result.get("resultStatus"));
                                map.putString("result", result.get("result"));
                                map.putString("memo", result.get("memo"));
                                promise.resolve(map);
                            });
                },
                "sleep-alipay-pay")
                .start();
    }
}
