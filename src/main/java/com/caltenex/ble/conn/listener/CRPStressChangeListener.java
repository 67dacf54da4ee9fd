/*
 * All stress reports share this one listener: single values as ints, histories as a list, and a
 * timed series as one bean.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;

import java.util.List;

/**
 * Stress: measured values, histories and the timing interval.
 */
public interface CRPStressChangeListener {
    void onStressChange(int stress);

    void onHistoryStressChange(List<CRPHistoryStressInfo> historyList);

    /**
     * The interval is a bare int, with its unit not stated in the signature.
     */
    void onTimingInterval(int interval);

    void onTimingStress(CRPTimingStressInfo stressInfo);
}
