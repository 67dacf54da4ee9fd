/*
 * Immutable pair holding one moment in two forms. The constructor converts nothing, so both values
 * come from the caller. There is no toString.
 */
package com.caltenex.ble.conn.bean;

/**
 * One night in the ring's sleep list (frame 7/4): rawTime is the ring's local time in ms,
 * time the same moment as epoch ms.
 */
public class CRPHistorySleepTimeInfo {
    private final long time;
    private final long rawTime;

    public CRPHistorySleepTimeInfo(long time, long rawTime) {
        this.time = time;
        this.rawTime = rawTime;
    }

    public long getTime() {
        return time;
    }

    public long getRawTime() {
        return rawTime;
    }
}
