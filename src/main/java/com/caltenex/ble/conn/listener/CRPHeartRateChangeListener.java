/*
 * All heart rate reports share this one listener, so every method must be provided. Histories
 * arrive as a list, and a timed series arrives as one bean.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;

import java.util.List;

/**
 * Heart rate: the timing interval, realtime and measured values and histories.
 */
public interface CRPHeartRateChangeListener {
    void onTimingInterval(int interval);

    /**
     * This method and onHeartRate both pass a bare int, so the method called is the only way to
     * tell a live value from a measured one.
     */
    void onRealtimeHeartRate(int heartRate);

    void onHeartRate(int heartRate);

    void onHistoryHeartRate(List<CRPHistoryHeartRateInfo> historyList);

    void onTimingHeartRate(CRPHeartRateInfo heartRateInfo);
}
