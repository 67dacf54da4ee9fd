/*
 * A single method that receives whether the alert is on, together with its heart rate value.
 */
package com.caltenex.ble.conn.callback;

/**
 * The heart rate alert setting.
 */
public interface CRPHeartRateAlertCallback {
    void onHeartRateAlert(boolean status, int heartRate);
}
