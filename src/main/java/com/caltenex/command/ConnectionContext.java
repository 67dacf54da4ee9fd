package com.caltenex.command;

import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPDeviceRssiListener;
import com.caltenex.protocol.DeviceDataManager;
import com.caltenex.protocol.PacketDispatcher;

/**
 * The parts of one connection: its data manager, its packet dispatcher (fresh, so each link
 * starts with empty framing state) and the connection-state and RSSI listeners.
 */
public class ConnectionContext {
    private final DeviceDataManager dataManager = new DeviceDataManager();
    private final PacketDispatcher packetDispatcher = new PacketDispatcher();
    private volatile CRPBleConnectionStateListener connectionStateListener;
    private volatile CRPDeviceRssiListener deviceRssiListener;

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
}
