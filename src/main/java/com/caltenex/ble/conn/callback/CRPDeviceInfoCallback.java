/*
 * The two reports are independent: a success flag for a sent record, or the name and version
 * strings.
 */
package com.caltenex.ble.conn.callback;

/**
 * Device-info exchange: the state of a sent record and the ring's module name and version.
 */
public interface CRPDeviceInfoCallback {
    void onSendDeviceInfoState(boolean success);

    void onDeviceInfoChange(String moduleName, String softVersion);
}
