/*
 * The state arrives as a raw byte, with no mapping to an enum.
 */
package com.caltenex.ble.conn.listener;

/**
 * The sleep state the ring reports.
 */
public interface CRPSleepStateListener {
    void onSleepStateChange(byte state);
}
