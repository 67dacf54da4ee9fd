/*
 * Immutable list entry with getters and no toString. startTime and rawTime are stored as given, so
 * the constructor never converts one into the other.
 */
package com.caltenex.ble.conn.bean;

/**
 * One workout in the ring's list (frame 2/20, record 1): its type and start, as epoch ms
 * (startTime) and as the ring's local time in ms (rawTime).
 */
public class CRPHistoryTrainingInfo {
    private final int type;
    private final long startTime;
    private final long rawTime;

    public CRPHistoryTrainingInfo(int type, long startTime, long rawTime) {
        this.type = type;
        this.startTime = startTime;
        this.rawTime = rawTime;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRawTime() {
        return rawTime;
    }
}
