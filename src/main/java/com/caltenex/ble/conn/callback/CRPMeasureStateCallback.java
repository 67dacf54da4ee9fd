/*
 * The measurement arrives as a raw byte, with no mapping to an enum.
 */
package com.caltenex.ble.conn.callback;

/**
 * The measurement the ring is running.
 */
public interface CRPMeasureStateCallback {
    void onMeasuring(byte state);
}
