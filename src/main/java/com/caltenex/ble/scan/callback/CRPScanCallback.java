/*
 * An interface with no default methods, so every implementer must handle both the per-device
 * result and the final list.
 */
package com.caltenex.ble.scan.callback;

import com.caltenex.ble.scan.bean.CRPScanDevice;

import java.util.List;

/**
 * A scan's results: each device as it is seen, then all of them when the scan period ends.
 */
public interface CRPScanCallback {
    void onScanning(CRPScanDevice scanDevice);

    void onScanComplete(List<CRPScanDevice> scanDeviceList);
}
