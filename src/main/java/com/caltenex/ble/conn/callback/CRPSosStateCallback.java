/*
 * A single method that receives one boolean state.
 */
package com.caltenex.ble.conn.callback;

/**
 * Whether SOS is on.
 */
public interface CRPSosStateCallback {
    void onSosState(boolean enable);
}
