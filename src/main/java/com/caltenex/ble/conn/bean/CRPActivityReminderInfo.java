/*
 * Immutable value read through getters. The constructor checks nothing, so hours and period are
 * kept as given, even a start after the end. With startHour 9, endHour 18 and period 60, it
 * reminds after an hour of stillness between those hours.
 */
package com.caltenex.ble.conn.bean;

/**
 * The sit-still reminder (frame 2/4): on or off, the hours it runs between and the minutes of
 * stillness before it reminds.
 */
public class CRPActivityReminderInfo {
    private final boolean enable;
    private final int startHour;
    private final int endHour;
    private final int period;

    public CRPActivityReminderInfo(boolean enable, int startHour, int endHour, int period) {
        this.enable = enable;
        this.startHour = startHour;
        this.endHour = endHour;
        this.period = period;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return "CRPActivityReminderInfo{enable=" + enable
                + ", startHour=" + startHour
                + ", endHour=" + endHour
                + ", period=" + period
                + "}";
    }
}
