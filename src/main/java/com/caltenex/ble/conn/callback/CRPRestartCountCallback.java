/*
 * A single method that receives the restart count as a plain int.
 */
package com.caltenex.ble.conn.callback;

/**
 * How often the ring has restarted.
 */
public interface CRPRestartCountCallback {
    void onRestartCount(int count);
}
