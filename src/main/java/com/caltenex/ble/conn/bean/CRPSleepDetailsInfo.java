/*
 * Immutable record with getters and no toString. The raw times are ms on the ring's clock, so
 * their span converts straight to minutes: 28,800,000 ms is 480 minutes. sleepTime is a float
 * count of minutes, kept as given and not derived from that span.
 */
package com.caltenex.ble.conn.bean;

/**
 * One sleep record (frame 7/5): its id and type, the ring's local start and end in ms, and
 * the minutes asleep.
 */
public class CRPSleepDetailsInfo {
    private final int id;
    private final int type;
    private final float sleepTime;
    private final long rawStartTime;
    private final long rawEndTime;

    public CRPSleepDetailsInfo(int id, int type, float sleepTime, long rawStartTime, long rawEndTime) {
        this.id = id;
        this.type = type;
        this.sleepTime = sleepTime;
        this.rawStartTime = rawStartTime;
        this.rawEndTime = rawEndTime;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public float getSleepTime() {
        return sleepTime;
    }

    public long getRawStartTime() {
        return rawStartTime;
    }

    public long getRawEndTime() {
        return rawEndTime;
    }
}
