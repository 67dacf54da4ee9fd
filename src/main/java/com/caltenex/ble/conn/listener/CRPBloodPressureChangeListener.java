/*
 * Both pressure values arrive together as ints, sbp first and then dbp.
 */
package com.caltenex.ble.conn.listener;

/**
 * A blood pressure reading.
 */
public interface CRPBloodPressureChangeListener {
    void onBloodPressureChange(int sbp, int dbp);
}
