/*
 * Pairs a history day with its list of stress readings. Both are kept as passed, and getList
 * returns the same list object the caller supplied.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's timed stress series (frame 2/47), 0 = none.
 */
public class CRPTimingStressInfo {
    private final CRPHistoryDay historyDay;
    private final List<Integer> list;

    public CRPTimingStressInfo(CRPHistoryDay historyDay, List<Integer> list) {
        this.historyDay = historyDay;
        this.list = list;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Integer> getList() {
        return list;
    }
}
