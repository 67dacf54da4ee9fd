package com.caltenex.ble.ota.goodix;

/**
 * The connection to a Goodix ring restarted in its bootloader for an upgrade, made by
 * ConnectionFactory.createRestoreConnection. The upgrade comes with OtaManager's work.
 */
public class BleRestoreConnection {
}
