/*
 * Immutable day series whose list is stored and returned as passed, so changes made on either side
 * show through. Zero entries mean no reading, so drop them before averaging: 36.5, 0 and 36.7
 * average to 36.6.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's timed temperature series (frame 2/22), in °C, 0 = none.
 */
public class CRPHistoryTempInfo {
    private final CRPHistoryDay historyDay;
    private final List<Float> tempList;

    public CRPHistoryTempInfo(CRPHistoryDay historyDay, List<Float> tempList) {
        this.historyDay = historyDay;
        this.tempList = tempList;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public List<Float> getTempList() {
        return tempList;
    }
}
