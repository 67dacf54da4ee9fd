/*
 * The flag reports only the outcome of the write.
 */
package com.caltenex.ble.conn.callback;

/**
 * Whether a remote-control state command went out, called by CommandQueue when its write completes.
 */
public interface CRPRemoteControlStateCallback {
    void onRemoteControlState(boolean success);
}
