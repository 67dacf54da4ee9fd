/*
 * Immutable reading with no getters; toString is the only way to see it, and it prints the time as
 * raw epoch milliseconds.
 */
package com.caltenex.ble.conn.bean;

/**
 * One heart rate reading (frame 2/9), bpm at time (epoch ms).
 */
public class CRPHistoryHeartRateInfo {
    private final long time;
    private final int heartRate;

    public CRPHistoryHeartRateInfo(long time, int heartRate) {
        this.time = time;
        this.heartRate = heartRate;
    }

    @Override
    public String toString() {
        return "CRPHistoryHeartRateInfo{time=" + time
                + ", heartRate=" + heartRate
                + "}";
    }
}
