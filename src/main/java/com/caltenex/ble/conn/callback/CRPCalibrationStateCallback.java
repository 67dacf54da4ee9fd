/*
 * Each calibration kind has its own method; the flag is true while that calibration runs.
 */
package com.caltenex.ble.conn.callback;

/**
 * Whether a SAR or light-leakage calibration is running.
 */
public interface CRPCalibrationStateCallback {
    void onSARCalibrationState(boolean calibrating);

    void onLightLeakageCalibrationState(boolean calibrating);
}
