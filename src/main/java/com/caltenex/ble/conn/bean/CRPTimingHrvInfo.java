/*
 * Pairs a history day with its list of HRV readings. Both are kept as passed, and getHrvList
 * returns the same list object the caller supplied.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's timed HRV series (frame 2/16), 0 = none.
 */
public class CRPTimingHrvInfo {
    private final CRPHistoryDay historyDay;
    private final List<Integer> hrvList;

    public CRPTimingHrvInfo(CRPHistoryDay historyDay, List<Integer> hrvList) {
        this.historyDay = historyDay;
        this.hrvList = hrvList;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Integer> getHrvList() {
        return hrvList;
    }
}
