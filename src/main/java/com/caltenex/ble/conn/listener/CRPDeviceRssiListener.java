/*
 * The signal strength arrives as an int in dBm, as Android reports RSSI.
 */
package com.caltenex.ble.conn.listener;

/**
 * The link's signal strength, from a readDeviceRssi.
 */
public interface CRPDeviceRssiListener {
    void onRssi(int rssi);
}
