/*
 * Immutable reading in which only the stress value has a getter. The time can be seen only in
 * toString, printed as raw epoch milliseconds.
 */
package com.caltenex.ble.conn.bean;

/**
 * One stress reading (frame 2/25) at time (epoch ms).
 */
public class CRPHistoryStressInfo {
    private final long time;
    private final int stress;

    public CRPHistoryStressInfo(long time, int stress) {
        this.time = time;
        this.stress = stress;
    }

    public int getStress() {
        return stress;
    }

    @Override
    public String toString() {
        return "CRPHistoryStressInfo{time=" + time
                + ", stress=" + stress
                + "}";
    }
}
