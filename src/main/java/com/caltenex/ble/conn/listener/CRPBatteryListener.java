/*
 * onBattery carries the level alone; onRealTimeBattery adds a second int from the realtime report.
 */
package com.caltenex.ble.conn.listener;

/**
 * Battery level, and the level with the minutes left from a realtime report.
 */
public interface CRPBatteryListener {
    void onBattery(int battery);

    void onRealTimeBattery(int batteryProgress, int batteryMv);
}
