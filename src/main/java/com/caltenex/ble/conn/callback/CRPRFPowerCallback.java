/*
 * The power is a CRPRFPower, whose getInstance answers null for an unknown byte.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPRFPower;

/**
 * The ring's radio power.
 */
public interface CRPRFPowerCallback {
    void onPower(CRPRFPower rfPower);
}
