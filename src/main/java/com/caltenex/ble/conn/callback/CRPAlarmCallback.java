/*
 * The whole list arrives in a single call rather than one alarm at a time.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.bean.CRPAlarmInfo;

import java.util.List;

/**
 * The alarms held by the ring.
 */
public interface CRPAlarmCallback {
    void onAlarmList(List<CRPAlarmInfo> alarmList);
}
