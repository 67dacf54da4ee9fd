/*
 * Immutable series with no getters, shown only by toString, and its list is stored as passed. With
 * an interval of 60, a full day holds 24 counts.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's steps series (frame 2/18): one count every interval minutes.
 */
public class CRPStepsDetailsInfo {
    private final CRPHistoryDay historyDay;
    private final int interval;
    private final List<Integer> stepsList;

    public CRPStepsDetailsInfo(CRPHistoryDay historyDay, int interval, List<Integer> stepsList) {
        this.historyDay = historyDay;
        this.interval = interval;
        this.stepsList = stepsList;
    }

    @Override
    public String toString() {
        return "CRPStepsDetailsInfo{historyDay=" + historyDay
                + ", interval=" + interval
                + ", stepsList=" + stepsList
                + "}";
    }
}
