/*
 * Holds a day's voltage series with its sampling interval. It has no getters; the data is seen
 * only through toString.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's battery voltage series (frame 2/27): one value (mV) every interval minutes.
 */
public class CRPVoltageInfo {
    private final CRPHistoryDay historyDay;
    /**
     * Example: with interval 30, a full day holds 1440 / 30 = 48 values.
     */
    private final int interval;
    private final List<Integer> voltageList;

    public CRPVoltageInfo(CRPHistoryDay historyDay, int interval, List<Integer> voltageList) {
        this.historyDay = historyDay;
        this.interval = interval;
        this.voltageList = voltageList;
    }

    @Override
    public String toString() {
        return "CRPVoltageInfo{historyDay=" + historyDay
                + ", interval=" + interval
                + ", voltageList=" + voltageList
                + "}";
    }
}
