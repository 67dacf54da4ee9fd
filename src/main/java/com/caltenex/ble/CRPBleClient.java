/*
 * Scans for BLE devices and hands out ring objects by address. scanDevice starts an LE scan,
 * gathers results in scanDevices under the client's monitor, and posts scanEnd to the main looper
 * to stop the scan and report the list. The current ScanCallback serves as the scan's identity, so
 * results or an end from a cancelled or replaced scan are ignored. getBleDevice builds a new
 * CRPBleDevice on every call, and all of them share one ConnectionFactory.
 */
package com.caltenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.CRPBleDevice;
import com.caltenex.ble.scan.bean.CRPScanDevice;
import com.caltenex.ble.scan.callback.CRPScanCallback;
import com.caltenex.command.DefaultConnectionFactory;
import com.caltenex.conn.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point: scans for rings and gives a ring by its address.
 */
public class CRPBleClient {
    private final Context context;
    /**
     * scanEnd runs on this main-looper handler, so onScanComplete is delivered on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CRPScanDevice> scanDevices = new ArrayList<>();
    /** Makes the connections of the devices given out here. */
    private final ConnectionFactory connectionFactory = new DefaultConnectionFactory();
    private ScanCallback scanCallback;
    private Runnable scanEnd;

    private CRPBleClient(Context context) {
        // Keeps the application context when there is one, so a client made from an Activity does
        // not hold on to that Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static CRPBleClient create(Context context) {
        return new CRPBleClient(context);
    }

    /**
     * Scans for periodMs: each result goes to onScanning, and all of them to onScanComplete when
     * the period ends. Any scan under way is cancelled first. False when the scan cannot start
     * (no adapter, Bluetooth off, or not allowed).
     */
    public synchronized boolean scanDevice(final CRPScanCallback callback, long periodMs) {
        // Runs even when this call then returns false, so a new call always ends the old scan.
        cancelScan();
        BluetoothAdapter adapter = adapter();
        // The scanner is null while Bluetooth is off.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || callback == null) {
            return false;
        }
        scanDevices.clear();
        final ScanCallback leCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                CRPScanDevice scanDevice = new CRPScanDevice(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                synchronized (CRPBleClient.this) {
                    // A late result from a cancelled or replaced scan fails this check and is
                    // dropped.
                    if (scanCallback != this) {
                        return;
                    }
                    scanDevices.add(scanDevice);
                }
                // Called outside the lock, so the app's code runs without the client's monitor
                // held.
                callback.onScanning(scanDevice);
            }
        };
        scanCallback = leCallback;
        scanEnd = () -> {
            List<CRPScanDevice> found;
            synchronized (CRPBleClient.this) {
                // Compares with the callback captured for this scan, so a stale end left by an
                // earlier scan does nothing.
                if (scanCallback != leCallback) {
                    return;
                }
                stopScanner(leCallback);
                // A copy, so the list handed to onScanComplete is not emptied when the next scan
                // clears scanDevices.
                found = new ArrayList<>(scanDevices);
            }
            callback.onScanComplete(found);
        };
        // Posted before startScan so that a failed start can remove it through cancelScan. With
        // periodMs 10000, the report comes about 10 s after the start.
        handler.postDelayed(scanEnd, periodMs);
        try {
            scanner.startScan(leCallback);
            return true;
        } catch (SecurityException e) {
            cancelScan();
            return false;
        }
    }

    /** Stops the scan under way without calling onScanComplete. */
    public synchronized void cancelScan() {
        if (scanEnd != null) {
            handler.removeCallbacks(scanEnd);
            scanEnd = null;
        }
        if (scanCallback != null) {
            stopScanner(scanCallback);
        }
    }

    /** The ring with this address, or null for an address that is not valid. */
    public CRPBleDevice getBleDevice(String mac) {
        BluetoothAdapter adapter = adapter();
        // checkBluetoothAddress accepts only upper-case hex, so an address written in lower case
        // gives null.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        // Each call makes a new object; two made for the same address still share the one link the
        // SDK holds.
        return new CRPBleDevice(context, adapter.getRemoteDevice(mac), connectionFactory);
    }

    private void stopScanner(ScanCallback leCallback) {
        // Cleared before stopScan, so even if stopScan throws, the scan counts as ended and its
        // late results are dropped.
        scanCallback = null;
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(leCallback);
            }
        } catch (SecurityException | IllegalStateException e) {
            // Bluetooth went off or the permission went away: the scan has ended either way.
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }
}
