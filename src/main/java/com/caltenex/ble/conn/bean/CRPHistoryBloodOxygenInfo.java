/*
 * Immutable reading with no getters. Only toString shows its time and value, and it prints the
 * time as raw epoch milliseconds, not as a formatted date.
 */
package com.caltenex.ble.conn.bean;

/**
 * One blood oxygen reading (frame 2/11), % at time (epoch ms).
 */
public class CRPHistoryBloodOxygenInfo {
    private final long time;
    private final int bloodOxygen;

    public CRPHistoryBloodOxygenInfo(long time, int bloodOxygen) {
        this.time = time;
        this.bloodOxygen = bloodOxygen;
    }

    @Override
    public String toString() {
        return "CRPHistoryBloodOxygenInfo{time=" + time
                + ", bloodOxygen=" + bloodOxygen
                + "}";
    }
}
