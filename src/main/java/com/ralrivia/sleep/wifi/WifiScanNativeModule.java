/*
 * Runs one Wi-Fi scan at JavaScript's request and resolves a promise with the connected SSID,
 * whether location is on, and the named networks found. scanNetworks registers a receiver for the
 * scan-results broadcast, posts a fallback timeout on the main looper, then asks WifiManager to
 * start a scan. Whichever fires first, the broadcast or the timeout, calls complete, which uses a
 * shared AtomicBoolean so that only the first caller unregisters the receiver and settles the
 * promise. buildResult then reads whatever scan results are cached. If the scan does not start,
 * the timeout is shortened so that cached results come back sooner.
 */
package com.ralrivia.sleep.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native Android Wi‑Fi scanner.
 */
public class WifiScanNativeModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "WifiScanNativeModule";
    /** Fallback timeout in case the scan-results broadcast never arrives. */
    private static final long SCAN_WAIT_MS = 8000L;

    private final ReactApplicationContext reactContext;
    /**
     * Runs the timeout task; the receiver and the failure paths cancel it with removeCallbacks on
     * this same handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WifiScanNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void scanNetworks(Promise promise) {
        Context appContext = reactContext.getApplicationContext();
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // Both early rejections happen before any receiver or timeout exists, so there is nothing
        // to undo.
        if (wm == null) {
            promise.reject("WIFI_UNAVAILABLE", "本机没有 Wi‑Fi");
            return;
        }
        if (!wm.isWifiEnabled()) {
            promise.reject("WIFI_OFF", "请先打开手机 Wi‑Fi");
            return;
        }

        // settled is shared by the receiver, the timeout and the permission path so the promise is
        // settled once. holder lets the timeout lambda reach the receiver, which is created after
        // the lambda.
        final AtomicBoolean settled = new AtomicBoolean(false);
        final BroadcastReceiver[] holder = new BroadcastReceiver[1];

        // holder[0] is read when the task runs, by which point it has already been set below.
        final Runnable timeoutTask = () -> complete(promise, wm, appContext, settled, holder[0]);

        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Cancels the pending timeout; if it already ran, settled turns the
                        // following call into a no-op.
                        mainHandler.removeCallbacks(timeoutTask);
                        complete(promise, wm, appContext, settled, this);
                    }
                };
        holder[0] = receiver;

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        try {
            // On Android 13 and later the receiver is registered as not exported, so other apps
            // cannot deliver this action to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            // Registration failed before the timeout was posted, so rejecting is the only cleanup
            // needed.
            promise.reject("WIFI_SCAN_FAILED", e.getMessage(), e);
            return;
        }

        // From this point on, every failure path must remove this task as well as unregister the
        // receiver.
        mainHandler.postDelayed(timeoutTask, SCAN_WAIT_MS);

        boolean started;
        try {
            started = wm.startScan();
        } catch (SecurityException e) {
            // Undoes the timeout and the receiver and marks the scan settled, so no late callback
            // can resolve the already rejected promise.
            mainHandler.removeCallbacks(timeoutTask);
            unregisterQuietly(appContext, receiver);
            settled.set(true);
            promise.reject("WIFI_PERMISSION", "请授予定位权限以扫描附近 Wi‑Fi");
            return;
        }
        if (!started) {
            // Scan was not started; return cached results shortly instead of waiting for the full timeout.
            mainHandler.removeCallbacks(timeoutTask);
            mainHandler.postDelayed(timeoutTask, 800L);
        }
    }

    private void complete(
            Promise promise,
            WifiManager wm,
            Context appContext,
            AtomicBoolean settled,
            BroadcastReceiver receiver) {
        // Only the first caller flips false to true; any later caller returns without touching the
        // receiver or the promise.
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        unregisterQuietly(appContext, receiver);
        try {
            promise.resolve(buildResult(wm, appContext));
        } catch (SecurityException e) {
            promise.reject("WIFI_PERMISSION", "请授予定位权限以扫描附近 Wi‑Fi");
        } catch (Exception e) {
            promise.reject("WIFI_SCAN_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Tolerates a null receiver and a second unregistration, since both the timeout and the
     * failure paths can reach it.
     */
    private static void unregisterQuietly(Context ctx, BroadcastReceiver r) {
        if (r == null) {
            return;
        }
        try {
            ctx.unregisterReceiver(r);
        } catch (Exception ignored) {
            // already unregistered
        }
    }

    private static WritableMap buildResult(WifiManager wm, Context appContext) {
        WritableMap root = Arguments.createMap();
        root.putBoolean("locationEnabled", isLocationEnabled(appContext));

        String current = currentSsid(wm);
        if (current == null) {
            root.putNull("currentSsid");
        } else {
            root.putString("currentSsid", current);
        }

        WritableArray networks = Arguments.createArray();
        List<ScanResult> results = wm.getScanResults();
        if (results != null) {
            for (ScanResult sr : results) {
                // Blank or missing SSIDs are skipped, while duplicates from several access points
                // or bands are kept as separate entries.
                String ssid = sr.SSID == null ? "" : sr.SSID.trim();
                if (ssid.isEmpty()) {
                    continue;
                }
                WritableMap item = Arguments.createMap();
                item.putString("ssid", ssid);
                item.putInt("rssi", sr.level);
                item.putInt("frequency", sr.frequency);
                String cap = sr.capabilities == null ? "" : sr.capabilities;
                // Open network: ESS without any WEP/PSK/EAP/SAE marker.
                boolean secure =
                        !(cap.contains("[ESS]")
                                && !cap.contains("WEP")
                                && !cap.contains("PSK")
                                && !cap.contains("EAP")
                                && !cap.contains("SAE"));
                // For example, "[WPA2-PSK-CCMP][ESS]" gives secure=true and "[ESS]" alone gives
                // false; a string without "[ESS]" also counts as secure.
                item.putBoolean("secure", secure);
                networks.pushMap(item);
            }
        }
        root.putArray("networks", networks);
        return root;
    }

    private static String currentSsid(WifiManager wm) {
        WifiInfo info = wm.getConnectionInfo();
        if (info == null) {
            return null;
        }
        String s = info.getSSID();
        if (s == null) {
            return null;
        }
        s = s.trim();
        // Strips one pair of surrounding quotes, so "\"Home\"" becomes Home; the length check
        // keeps a lone quote character, which both starts and ends with a quote, unchanged.
        if ((s.startsWith("\"") && s.endsWith("\"")) && s.length() >= 2) {
            s = s.substring(1, s.length() - 1);
        }
        // An empty value, the "<unknown ssid>" placeholder and "0x" all become null, which
        // buildResult sends as JSON null.
        if (s.isEmpty() || "<unknown ssid>".equals(s) || "0x".equals(s)) {
            return null;
        }
        return s;
    }

    private static boolean isLocationEnabled(Context ctx) {
        // Android 9 and later ask LocationManager directly; older versions read the LOCATION_MODE
        // secure setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        }
        try {
            int mode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            // If the setting is missing, location is assumed to be on.
            return true;
        }
    }
}
