/*
 * Base type for the handlers to which the GATT callback passes each notified characteristic.
 */
package com.caltenex.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What the GATT callback hands each notified characteristic to.
 */
public abstract class BaseCharacteristicHandler {

    /**
     * Returns nothing; a subclass reads the characteristic and acts on it itself.
     */
    public abstract void handleCharacteristic(BluetoothGattCharacteristic characteristic);
}
