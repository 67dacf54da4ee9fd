/*
 * Process-wide singleton holding at most one battery listener. setBatteryListener replaces any
 * earlier listener, and null stops delivery. Both report methods call the listener on the caller's
 * thread.
 */
package com.caltenex.battery;

import com.caltenex.ble.conn.listener.CRPBatteryListener;

/**
 * The battery listener of the process, fed by the Battery Level characteristic and by the ring's
 * realtime battery reports.
 */
public final class BatteryListenerRegistry {

    private static final BatteryListenerRegistry INSTANCE = new BatteryListenerRegistry();

    /**
     * volatile, so a listener set on one thread is seen by the reporting threads.
     */
    private volatile CRPBatteryListener batteryListener;

    private BatteryListenerRegistry() {
    }

    public static BatteryListenerRegistry getInstance() {
        return INSTANCE;
    }

    public void setBatteryListener(CRPBatteryListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    /** A Battery Level value (percent). */
    public void onBatteryLevel(int level) {
        // Read once into a local, so the null check and the call use the same listener even if it
        // is cleared in between.
        CRPBatteryListener listener = batteryListener;
        if (listener != null) {
            listener.onBattery(level);
        }
    }

    /** A realtime report: the level (percent) and its second value, handed on as reported. */
    public void onBatteryDetails(int level, int minutes) {
        CRPBatteryListener listener = batteryListener;
        if (listener != null) {
            listener.onRealTimeBattery(level, minutes);
        }
    }
}
