/*
 * A single method that receives the firmware hash as one string.
 */
package com.caltenex.ble.conn.callback;

/**
 * The hash of the ring's firmware.
 */
public interface CRPFirmwareHashCallback {
    void onHash(String hash);
}
