/*
 * A single method that receives the version as a plain string.
 */
package com.caltenex.ble.conn.callback;

/**
 * The ring's firmware version, asked by queryFirmwareVersion.
 */
public interface CRPFirmwareVersionCallback {
    void onVersion(String version);
}
