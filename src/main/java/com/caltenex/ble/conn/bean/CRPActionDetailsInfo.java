/*
 * Immutable record with no getters, shown only by toString. The list is stored as passed, so later
 * changes by the caller show through; with an interval of 15, a full day would take 96 entries.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's activity counts (frame 2/19): one count per slot of interval minutes.
 */
public class CRPActionDetailsInfo {
    private final CRPHistoryDay historyDay;
    private final int interval;
    private final List<Integer> actionList;

    public CRPActionDetailsInfo(CRPHistoryDay historyDay, int interval, List<Integer> actionList) {
        this.historyDay = historyDay;
        this.interval = interval;
        this.actionList = actionList;
    }

    @Override
    public String toString() {
        return "CRPActionDetailsInfo{historyDay=" + historyDay
                + ", interval=" + interval
                + ", actionList=" + actionList
                + "}";
    }
}
