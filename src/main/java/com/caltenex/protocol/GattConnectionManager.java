package com.caltenex.protocol;

import android.bluetooth.BluetoothGatt;

import com.caltenex.gatt.GattHolder;

/**
 * Opens and closes the ring's GATT connection.
 */
public class GattConnectionManager {

    /**
     * Disconnects and closes the given GATT (nothing for null), lets go of it when it is the one
     * held, and drops the operations still waiting for it.
     */
    public static void closeGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
        if (GattHolder.getInstance().getGatt() == gatt) {
            GattHolder.getInstance().setGatt(null);
            CommandQueue.getInstance().reset();
        }
    }
}
