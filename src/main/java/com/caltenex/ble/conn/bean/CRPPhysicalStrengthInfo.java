/*
 * Immutable series with no getters, shown only by toString, and its list is stored as passed. With
 * an interval of 30, entry 4 starts two hours after entry 0.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's physical strength series (frame 7/14): one value every interval minutes.
 */
public class CRPPhysicalStrengthInfo {
    private final CRPHistoryDay historyDay;
    private final int interval;
    private final List<Float> list;

    public CRPPhysicalStrengthInfo(CRPHistoryDay historyDay, int interval, List<Float> list) {
        this.historyDay = historyDay;
        this.interval = interval;
        this.list = list;
    }

    @Override
    public String toString() {
        return "CRPPhysicalStrengthInfo{historyDay=" + historyDay
                + ", interval=" + interval
                + ", list=" + list
                + "}";
    }
}
