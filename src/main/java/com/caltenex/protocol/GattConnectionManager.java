package com.caltenex.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.listener.CRPDeviceRssiListener;
import com.caltenex.command.ConnectionContext;
import com.caltenex.constant.GattConstants;
import com.caltenex.gatt.GattHolder;
import com.caltenex.ota.OtaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Opens and closes the ring's GATT connection, and is its GATT callback: once the link is up it
 * discovers the services, enables the notifications through the command queue and only then
 * reports STATE_CONNECTED; a link without the vendor service FDDA is not a ring and is closed.
 * Every answer is handled on the main thread, in the order it came: notified and read values (a
 * copy) go to the connection's characteristic handler (those of the OTA characteristic to
 * OtaManager), completions to the command queue. Answers
 * of a GATT that is no longer the one held are dropped.
 */
public class GattConnectionManager extends BluetoothGattCallback {

    /** The characteristics whose notifications are enabled: service, characteristic. */
    private static final UUID[][] NOTIFIED = {
            {CommandQueue.SERVICE_UUID, DeviceDataManager.STEPS_UUID},
            {CommandQueue.SERVICE_UUID, CommandQueue.shortUuid(GattConstants.SHORT_UUID_FDD3)},
            {CommandQueue.SERVICE_UUID, CommandQueue.shortUuid(GattConstants.SHORT_UUID_FDD6)},
            {CommandQueue.shortUuid(GattConstants.SHORT_UUID_180D), CommandQueue.shortUuid(GattConstants.SHORT_UUID_2A37)},
            {DeviceDataManager.BATTERY_SERVICE_UUID, DeviceDataManager.BATTERY_LEVEL_UUID},
            {GattConstants.OTA_SERVICE_UUID, GattConstants.OTA_CHARACTERISTIC_UUID},
    };

    private final ConnectionContext context;
    private final BaseCharacteristicHandler characteristicHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GattConnectionManager(ConnectionContext context) {
        this.context = context;
        this.characteristicHandler = context.getPacketDispatcher();
    }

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

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        onHeld(gatt, () -> {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    lost(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                lost(gatt);
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        onHeld(gatt, () -> {
            if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(CommandQueue.SERVICE_UUID) == null) {
                lost(gatt);
                return;
            }
            List<BluetoothGattDescriptor> descriptors = new ArrayList<>();
            for (UUID[] uuids : NOTIFIED) {
                BluetoothGattService service = gatt.getService(uuids[0]);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuids[1]);
                if (characteristic == null
                        || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattConstants.CCCD_UUID);
                if (descriptor != null) {
                    descriptors.add(descriptor);
                }
            }
            CommandQueue.getInstance().open(descriptors, () -> context.postState(BluetoothProfile.STATE_CONNECTED));
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        deliver(gatt, characteristic, value);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        deliver(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
            int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            deliver(gatt, characteristic, value);
        }
        complete(gatt, status);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        complete(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        complete(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        onHeld(gatt, () -> {
            CRPDeviceRssiListener listener = context.getDeviceRssiListener();
            if (listener != null && status == BluetoothGatt.GATT_SUCCESS) {
                listener.onRssi(rssi);
            }
        });
    }

    /** The link is down or unusable: close it and tell the listener. */
    private void lost(BluetoothGatt gatt) {
        closeGatt(gatt);
        context.postState(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void complete(BluetoothGatt gatt, int status) {
        onHeld(gatt, () -> CommandQueue.getInstance().onOperationComplete(status));
    }

    /** Hands a copy of the value, in a characteristic of its own, to the connection's handler. */
    private void deliver(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null) {
            return;
        }
        BluetoothGattCharacteristic snapshot = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        snapshot.setValue(value.clone());
        onHeld(gatt, () -> {
            if (GattConstants.OTA_CHARACTERISTIC_UUID.equals(snapshot.getUuid())) {
                OtaManager.getInstance().onNotify(snapshot.getValue());
            } else {
                characteristicHandler.handleCharacteristic(snapshot);
            }
        });
    }

    /** Runs the work on the main thread while the GATT is still the one held. */
    private void onHeld(BluetoothGatt gatt, Runnable work) {
        handler.post(() -> {
            if (GattHolder.getInstance().getGatt() == gatt) {
                work.run();
            }
        });
    }
}
