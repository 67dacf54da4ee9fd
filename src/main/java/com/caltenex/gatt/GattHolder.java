/*
 * A singleton slot for the active BluetoothGatt, written by setGatt and read by callers such as
 * DefaultConnectionFactory.disconnect; volatile so a write on one thread is seen on others.
 */
package com.caltenex.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * The one GATT connection of the process (the SDK talks to one ring at a time). Null while no
 * ring is connected.
 */
public final class GattHolder {

    private static final GattHolder INSTANCE = new GattHolder();

    private volatile BluetoothGatt gatt;

    private GattHolder() {
    }

    public static GattHolder getInstance() {
        return INSTANCE;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
