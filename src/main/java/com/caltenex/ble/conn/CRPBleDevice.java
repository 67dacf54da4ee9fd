/*
 * Connects one ring. connect closes whatever link GattHolder holds and makes a ConnectionContext
 * and a connection for it. It resets the shared CommandQueue, then opens an LE link whose
 * callbacks go to a GattConnectionManager bound to that context. The holder and the fields are
 * replaced only once the link opens, and isConnected and disconnect read them under the same
 * monitor.
 */
package com.caltenex.ble.conn;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.caltenex.command.ConnectionContext;
import com.caltenex.conn.ConnectionFactory;
import com.caltenex.gatt.GattHolder;
import com.caltenex.protocol.CommandQueue;
import com.caltenex.protocol.GattConnectionManager;

/**
 * One ring, found by its address. connect() makes its connection through the client's
 * ConnectionFactory and opens the GATT link, which becomes the one the SDK holds (a link held
 * before is closed). The connection's listener hears STATE_CONNECTING, then STATE_CONNECTED once
 * the ring is ready for commands, or STATE_DISCONNECTED.
 */
public class CRPBleDevice {
    private final Context context;
    private final BluetoothDevice device;
    private final ConnectionFactory connectionFactory;
    private CRPBleConnection connection;
    private ConnectionContext connectionContext;
    private BluetoothGatt gatt;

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

    /** The connection, or null when there is no factory or the link cannot be opened. */
    public synchronized CRPBleConnection connect() {
        if (connectionFactory == null) {
            return null;
        }
        // Closes any held link, from this device or another, before the new one opens, so the SDK
        // keeps one link at a time.
        GattConnectionManager.closeGatt(GattHolder.getInstance().getGatt());
        ConnectionContext newContext = new ConnectionContext();
        CRPBleConnection newConnection = connectionFactory.createConnection(newContext);
        // Reset before connectGatt, so it has run before any callback of the new link can arrive.
        CommandQueue.getInstance().reset();
        BluetoothGatt newGatt;
        try {
            // autoConnect false asks for a direct connection; TRANSPORT_LE keeps dual-mode devices
            // on LE.
            newGatt = device.connectGatt(context, false, new GattConnectionManager(newContext),
                    BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            return null;
        }
        // On either failure the fields keep their earlier values, and the new connection's
        // listener hears no state.
        if (newGatt == null) {
            return null;
        }
        GattHolder.getInstance().setGatt(newGatt);
        // Posted only after the holder has the new link.
        newContext.postState(BluetoothProfile.STATE_CONNECTING);
        connectionContext = newContext;
        connection = newConnection;
        gatt = newGatt;
        return connection;
    }

    /** True while a connection made here is ready for commands and its link is the one held. */
    public synchronized boolean isConnected() {
        // A link replaced by any later connect, on this device or another, fails the last check.
        return connection != null && connectionContext.getState() == BluetoothProfile.STATE_CONNECTED
                && GattHolder.getInstance().getGatt() == gatt;
    }

    public synchronized void disconnect() {
        if (connectionFactory != null) {
            // The link is ended through the factory; with connection null, isConnected returns
            // false straight away.
            connectionFactory.disconnect();
        }
        connection = null;
    }
}
