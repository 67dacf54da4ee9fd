/*
 * Immutable alarm value with getters and toString; the constructor checks no range. id picks the
 * ring's slot and hour and minute give the time. repeat stays a raw bit mask, so a repeat of 1
 * means Sunday only.
 */
package com.caltenex.ble.conn.bean;

/**
 * One alarm (frame 9/1): its slot, on or off, time of day and the weekdays it repeats on (bit 0 =
 * Sunday).
 */
public class CRPAlarmInfo {
    private final int id;
    private final boolean enable;
    private final int hour;
    private final int minute;
    private final int repeat;

    public CRPAlarmInfo(int id, boolean enable, int hour, int minute, int repeat) {
        this.id = id;
        this.enable = enable;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
    }

    public int getId() {
        return id;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getRepeat() {
        return repeat;
    }

    @Override
    public String toString() {
        return "CRPAlarmInfo{id=" + id
                + ", enable=" + enable
                + ", hour=" + hour
                + ", minute=" + minute
                + ", repeat=" + repeat
                + "}";
    }
}
