package com.caltenex.ble.conn;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.caltenex.command.ConnectionContext;
import com.caltenex.conn.ConnectionFactory;

/**
 * One ring, found by its address. connect() makes its connection through the client's
 * ConnectionFactory; with no factory there is no connection to make and it returns null.
 */
public class CRPBleDevice {
    private final Context context;
    private final BluetoothDevice device;
    private final ConnectionFactory connectionFactory;
    private CRPBleConnection connection;

    public CRPBleDevice(Context context, BluetoothDevice device, ConnectionFactory connectionFactory) {
        this.context = context;
        this.device = device;
        this.connectionFactory = connectionFactory;
    }

    /** The advertised name, or null when unknown or not allowed. */
    public String getName() {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public synchronized CRPBleConnection connect() {
        if (connectionFactory == null) {
            return null;
        }
        connection = connectionFactory.createConnection(new ConnectionContext());
        return connection;
    }

    /** True while a connection made here has its link up. */
    public synchronized boolean isConnected() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        try {
            return connection != null && manager != null
                    && manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    public synchronized void disconnect() {
        if (connectionFactory != null) {
            connectionFactory.disconnect();
        }
        connection = null;
    }
}
