/*
 * Bundles the per-connection objects that a BleConnectionImpl is attached to and delivers
 * connection states on the main looper. postState never changes state directly: the posted
 * runnable both records the state and notifies the listener. So getState reports the last state
 * delivered, in posting order, not the last one requested.
 */
package com.caltenex.command;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPDeviceRssiListener;
import com.caltenex.protocol.DeviceDataManager;
import com.caltenex.protocol.PacketDispatcher;

/**
 * The parts of one connection: its data manager, its packet dispatcher (fresh, so each link
 * starts with empty framing state), the connection-state and RSSI listeners and the state last
 * handed to the listener.
 */
public class ConnectionContext {
    private final DeviceDataManager dataManager = new DeviceDataManager();
    private final PacketDispatcher packetDispatcher = new PacketDispatcher();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile CRPBleConnectionStateListener connectionStateListener;
    private volatile CRPDeviceRssiListener deviceRssiListener;
    /**
     * Stays STATE_DISCONNECTED until the first posted state runs.
     */
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;

    public DeviceDataManager getDataManager() {
        return dataManager;
    }

    public PacketDispatcher getPacketDispatcher() {
        return packetDispatcher;
    }

    public void setConnectionStateListener(CRPBleConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    public void setDeviceRssiListener(CRPDeviceRssiListener deviceRssiListener) {
        this.deviceRssiListener = deviceRssiListener;
    }

    public CRPDeviceRssiListener getDeviceRssiListener() {
        return deviceRssiListener;
    }

    /** A BluetoothProfile state: STATE_CONNECTED once the link is ready for commands. */
    public int getState() {
        return state;
    }

    /**
     * Hands a state to the listener on the main thread. Posted, so that a listener set right after
     * the connection is made still hears the first state.
     */
    public void postState(int newState) {
        // Example: postState(STATE_CONNECTED) called from a Bluetooth thread leaves getState at
        // its old value until the main thread runs this; the listener is read at that point, so
        // whichever one is set by then hears it.
        handler.post(() -> {
            state = newState;
            CRPBleConnectionStateListener listener = connectionStateListener;
            if (listener != null) {
                listener.onConnectionStateChange(newState);
            }
        });
    }
}
