/*
 * Holds the training-day goal in three final fields set by the constructor and read by getters;
 * toString joins them for logging.
 */
package com.caltenex.ble.conn.bean;

/**
 * The training-day goal (frame 2/3): on or off, the weekdays it applies to (bit 0 = Sunday) and
 * the minutes of training asked for.
 */
public class CRPTrainingDayGoalsInfo {
    private final boolean enable;
    /**
     * A bit mask, not a single day. Example: the value 1 sets only bit 0 and so selects Sunday
     * alone; each further weekday adds its own bit.
     */
    private final int weekdays;
    private final int minutes;

    public CRPTrainingDayGoalsInfo(boolean enable, int weekdays, int minutes) {
        this.enable = enable;
        this.weekdays = weekdays;
        this.minutes = minutes;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getWeekdays() {
        return weekdays;
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    public String toString() {
        return "CRPTrainingDayGoalsInfo{enable=" + enable
                + ", weekdays=" + weekdays
                + ", minutes=" + minutes
                + "}";
    }
}
