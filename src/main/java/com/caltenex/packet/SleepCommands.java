/*
 * Builds the sleep frames: a night by days back on 2/14, the list of stored nights on 7/4, and
 * single nights by list index, plus sleep state, chronotype and ending the night. The index
 * methods take positions from the list that queryHistorySleepList returns.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.type.CRPHistoryDay;

/**
 * Sleep commands.
 * Layout of each frame: see Frame.
 */
public final class SleepCommands {

    private SleepCommands() {
    }

    /** 2/14 [day]: a day's night (days back); reply 2/14 [day, records]. */
    public static byte[] queryHistorySleep(CRPHistoryDay historyDay) {
        // The day byte is whatever CRPHistoryDay.getValue returns.
        return Frame.build(2, 14, historyDay.getValue());
    }

    /** 7/4 []: the nights the ring holds. */
    public static byte[] queryHistorySleepList() {
        return Frame.build(7, 4);
    }

    /** 7/7 []: the chronotype. */
    public static byte[] querySleepChronotype() {
        return Frame.build(7, 7);
    }

    /** 7/5 [index]: one night's record from the list. */
    public static byte[] querySleepDetails(int index) {
        // The int index is cast to one byte, so only indexes 0 to 255 reach the ring unchanged.
        // querySleepInfo casts its index the same way.
        return Frame.build(7, 5, (byte) index);
    }

    /** 7/6 [index]: one night from the list; reply 7/6 [index, records]. */
    public static byte[] querySleepInfo(int index) {
        return Frame.build(7, 6, (byte) index);
    }

    /** 2/48 []: whether the wearer sleeps. */
    public static byte[] querySleepState() {
        return Frame.build(2, 48);
    }

    /** 7/10 []: the sleep state in detail. */
    public static byte[] querySleepStateDetails() {
        return Frame.build(7, 10);
    }

    /** 7/11 [1]: end the night now. */
    public static byte[] sendSleepEnd() {
        return Frame.build(7, 11, (byte) 1);
    }
}
