/*
 * The level is a CRPVibrationLevel, whose getInstance answers null for an unknown byte.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPVibrationLevel;

/**
 * The ring's vibration level.
 */
public interface CRPVibrationLevelCallback {
    void onVibrationLevel(CRPVibrationLevel vibrationLevel);
}
