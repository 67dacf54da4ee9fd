/*
 * A single method; the version arrives as text, not as numbers.
 */
package com.caltenex.ble.conn.callback;

/**
 * The version of the ring's GoMore library.
 */
public interface CRPGomoreVersionCallback {
    void onGomoreVersion(String version);
}
