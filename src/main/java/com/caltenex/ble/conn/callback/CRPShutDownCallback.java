/*
 * The flag reports only the outcome of the write.
 */
package com.caltenex.ble.conn.callback;

/**
 * Whether the shut-down command went out, called by CommandQueue when its write completes.
 */
public interface CRPShutDownCallback {
    void onShutDown(boolean success);
}
