/*
 * The OTA state arrives as a raw byte, with no mapping to an enum.
 */
package com.caltenex.ble.conn.callback;

/**
 * The ring's OTA state, handed on by BootLoaderCallbacks.
 */
public interface CRPOtaStateCallback {
    void onOtaState(byte state);
}
