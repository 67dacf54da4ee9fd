/*
 * Declares how connections are produced: one method builds a CRPBleConnection from a
 * ConnectionContext, another builds a BleRestoreConnection from a BleRestoreGattCallback, and a
 * third disconnects.
 */
package com.caltenex.conn;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.ota.goodix.BleRestoreConnection;
import com.caltenex.ble.ota.goodix.BleRestoreGattCallback;
import com.caltenex.command.ConnectionContext;

public interface ConnectionFactory {

    CRPBleConnection createConnection(ConnectionContext context);

    BleRestoreConnection createRestoreConnection(BleRestoreGattCallback gattCallback);

    void disconnect();
}
