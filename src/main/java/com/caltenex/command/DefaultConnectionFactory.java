/*
 * Builds each connection around the context passed in, and reaches the link through the
 * process-wide GattHolder rather than through any one connection object.
 */
package com.caltenex.command;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.ota.goodix.BleRestoreConnection;
import com.caltenex.ble.ota.goodix.BleRestoreGattCallback;
import com.caltenex.conn.ConnectionFactory;
import com.caltenex.gatt.GattHolder;
import com.caltenex.protocol.GattConnectionManager;

/**
 * Makes the SDK's connections: a BleConnectionImpl attached to the connection's context. There
 * is one GATT connection per process (GattHolder), which disconnect() closes.
 */
public class DefaultConnectionFactory implements ConnectionFactory {

    @Override
    public CRPBleConnection createConnection(ConnectionContext context) {
        // attach runs before the connection is returned, so a caller never holds a connection
        // without its context.
        BleConnectionImpl connection = new BleConnectionImpl();
        connection.attach(context);
        return connection;
    }

    /** No restore connection is made: the upgrade runs over the ring's own connection. */
    @Override
    public BleRestoreConnection createRestoreConnection(BleRestoreGattCallback gattCallback) {
        return null;
    }

    @Override
    public void disconnect() {
        // Closes whatever GATT the holder has, whichever connection opened it.
        GattConnectionManager.closeGatt(GattHolder.getInstance().getGatt());
    }
}
