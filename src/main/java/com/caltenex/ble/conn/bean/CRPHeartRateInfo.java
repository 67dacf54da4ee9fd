/*
 * Immutable series whose list is stored as passed. Value i belongs to startTime + i × timeInterval
 * × 60,000 ms, so with an interval of 5, index 12 is one hour after startTime. Skip the zeros,
 * which mark no reading, before averaging.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * A day's timed heart rate series (frame 2/15): it starts at startTime (epoch ms) and holds one
 * value (bpm, 0 = none) every timeInterval minutes.
 */
public class CRPHeartRateInfo {
    private final CRPHistoryDay historyDay;
    private final long startTime;
    private final int timeInterval;
    private final List<Integer> hrList;

    public CRPHeartRateInfo(CRPHistoryDay historyDay, long startTime, int timeInterval, List<Integer> hrList) {
        this.historyDay = historyDay;
        this.startTime = startTime;
        this.timeInterval = timeInterval;
        this.hrList = hrList;
    }

    public CRPHistoryDay getHistoryDay() {
        return historyDay;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public List<Integer> getHrList() {
        return hrList;
    }
}
