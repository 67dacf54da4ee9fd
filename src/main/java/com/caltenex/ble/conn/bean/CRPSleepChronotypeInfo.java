/*
 * Immutable value with no getters, shown only by toString. Times are minutes since midnight, so
 * bedTime 1380 is 23:00 and wakeTime 420 is 07:00. A night that crosses midnight therefore has
 * bedTime above wakeTime.
 */
package com.caltenex.ble.conn.bean;

/**
 * The sleeper's chronotype (frame 7/7): its kind and the usual bedtime and wake time as minutes
 * of the day.
 */
public class CRPSleepChronotypeInfo {
    private final int chronotype;
    private final int bedTime;
    private final int wakeTime;

    public CRPSleepChronotypeInfo(int chronotype, int bedTime, int wakeTime) {
        this.chronotype = chronotype;
        this.bedTime = bedTime;
        this.wakeTime = wakeTime;
    }

    @Override
    public String toString() {
        return "CRPSleepChronotypeInfo{chronotype=" + chronotype
                + ", bedTime=" + bedTime
                + ", wakeTime=" + wakeTime
                + "}";
    }
}
