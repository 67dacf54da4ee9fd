/*
 * A single method with one boolean flag for each change.
 */
package com.caltenex.ble.conn.listener;

/**
 * Whether the ring is worn.
 */
public interface CRPWearStateChangeListener {
    void onWearStateChange(boolean wearing);
}
