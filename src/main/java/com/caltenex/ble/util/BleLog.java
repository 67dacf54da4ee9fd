/*
 * Every message goes to Log.i under the one tag, so all SDK output can be filtered together.
 */
package com.caltenex.ble.util;

import android.util.Log;

/**
 * The ring SDK's log, under one tag.
 */
public final class BleLog {

    private static final String TAG = "CaltenexBle";

    private BleLog() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
