/*
 * onShutter takes no arguments; only onShutterState carries a flag.
 */
package com.caltenex.ble.conn.listener;

/**
 * The camera shutter: its state and a press.
 */
public interface CRPShutterListener {
    void onShutterState(boolean enable);

    void onShutter();
}
