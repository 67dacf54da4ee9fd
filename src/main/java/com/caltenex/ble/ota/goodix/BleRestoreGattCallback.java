package com.caltenex.ble.ota.goodix;

import android.bluetooth.BluetoothGattCallback;

/**
 * The GATT callback of the connection to a Goodix ring restarted in its bootloader for an
 * upgrade. The upgrade (with its steps) comes with OtaManager's work.
 */
public class BleRestoreGattCallback extends BluetoothGattCallback {
}
