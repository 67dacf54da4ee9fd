/*
 * newState is a plain int, so compare it with the BluetoothProfile constants.
 */
package com.caltenex.ble.conn.listener;

/**
 * The link state, with android.bluetooth.BluetoothProfile's STATE_* values.
 */
public interface CRPBleConnectionStateListener {
    void onConnectionStateChange(int newState);
}
