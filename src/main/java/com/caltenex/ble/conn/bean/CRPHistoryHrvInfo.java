/*
 * Immutable reading with no getters, visible only through toString; the hrv value is kept as
 * given, with no unit conversion.
 */
package com.caltenex.ble.conn.bean;

/**
 * One HRV reading (frame 2/10) at time (epoch ms).
 */
public class CRPHistoryHrvInfo {
    private final long time;
    private final int hrv;

    public CRPHistoryHrvInfo(long time, int hrv) {
        this.time = time;
        this.hrv = hrv;
    }

    @Override
    public String toString() {
        return "CRPHistoryHrvInfo{time=" + time
                + ", hrv=" + hrv
                + "}";
    }
}
