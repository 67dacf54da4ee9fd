/*
 * Pairs a history day with its list of blood oxygen readings. Both are kept as passed, and the
 * getters return the same list object the caller supplied.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's timed blood oxygen series (frame 2/17), in %, 0 = none.
 */
public class CRPTimingBloodOxygenInfo {
    private final CRPHistoryDay historyDay;
    private final List<Integer> list;

    public CRPTimingBloodOxygenInfo(CRPHistoryDay historyDay, List<Integer> list) {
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
