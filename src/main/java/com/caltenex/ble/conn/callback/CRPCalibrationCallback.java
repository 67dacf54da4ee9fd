/*
 * Each calibration kind has its own method, which receives one success flag.
 */
package com.caltenex.ble.conn.callback;

/**
 * The result of a SAR or light-leakage calibration.
 */
public interface CRPCalibrationCallback {
    void onSARCalibrationSuccess(boolean success);

    void onLightLeakageCalibrationSuccess(boolean success);
}
