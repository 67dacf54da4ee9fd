/*
 * A single method; each call carries one day's series in a CRPVoltageInfo.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPVoltageInfo;

/**
 * The voltage history.
 */
public interface CRPDeviceVoltageListener {
    void onHistoryVoltage(CRPVoltageInfo voltageInfo);
}
