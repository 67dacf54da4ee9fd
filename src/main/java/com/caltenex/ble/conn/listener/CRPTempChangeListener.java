/*
 * onTimingState pairs a CRPTempType, which is null for an unknown byte, with an int state. The
 * measured value is a float.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;
import com.caltenex.ble.conn.type.CRPTempType;

/**
 * Temperature: the timing state, the history and measured values in degrees Celsius.
 */
public interface CRPTempChangeListener {
    void onTimingState(CRPTempType type, int state);

    void onHistoryTempChange(CRPHistoryTempInfo tempInfo);

    void onMeasureComplete(float temperature);
}
