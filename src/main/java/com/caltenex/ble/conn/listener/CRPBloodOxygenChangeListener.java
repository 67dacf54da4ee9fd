/*
 * All blood oxygen reports share this one listener, so an implementation must provide every method
 * even if it uses only some. Histories come as a list, and a timed series comes as one bean per
 * day.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.caltenex.ble.conn.type.CRPBloodOxygenType;

import java.util.List;

/**
 * Blood oxygen: the timing interval, measured values, histories and the sensor type.
 */
public interface CRPBloodOxygenChangeListener {
    void onTimingInterval(int interval);

    void onBloodOxygen(int bloodOxygen);

    void onHistoryBloodOxygen(List<CRPHistoryBloodOxygenInfo> historyList);

    void onTimingBloodOxygen(CRPTimingBloodOxygenInfo info);

    /**
     * The type is a CRPBloodOxygenType, whose getInstance answers null for an unknown byte.
     */
    void onSupportBloodOxygenType(CRPBloodOxygenType type);
}
