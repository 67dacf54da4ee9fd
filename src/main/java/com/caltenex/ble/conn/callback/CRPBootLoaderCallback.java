/*
 * Both methods pass raw bytes: an event code with its value, or a key code.
 */
package com.caltenex.ble.conn.callback;

/**
 * The bootloader's events and key presses, handed on by BootLoaderCallbacks.
 */
public interface CRPBootLoaderCallback {
    void onEvent(byte event, byte value);

    void onKeyPress(byte key);
}
