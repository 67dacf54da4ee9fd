/*
 * All HRV reports share this one listener: single values as ints, histories as a list, and a timed
 * series as one bean.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;

import java.util.List;

/**
 * HRV: measured values, histories and the timing interval.
 */
public interface CRPHrvChangeListener {
    void onHrv(int hrv);

    void onHistoryHrv(List<CRPHistoryHrvInfo> historyList);

    /**
     * The interval is a bare int, with its unit not stated in the signature.
     */
    void onTimingInterval(int interval);

    void onTimingHrv(CRPTimingHrvInfo hrvInfo);
}
