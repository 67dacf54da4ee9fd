/*
 * A process-wide singleton that passes frame contents on to whichever callbacks were registered
 * last. Registration and delivery may run on different threads, so both fields are volatile and
 * each delivery reads its field once into a local before the null check. Passing null to a setter
 * stops delivery to that side, and nothing is queued while a callback is unset.
 */
package com.caltenex.bootloader;

import com.caltenex.ble.conn.callback.CRPBootLoaderCallback;
import com.caltenex.ble.conn.callback.CRPOtaStateCallback;

/**
 * The bootloader and OTA state callbacks of the process, fed by the ring's type-4 frames: an
 * event (feature 0) goes to the bootloader callback, a key byte (feature 4, the OTA state reply)
 * to both.
 */
public final class BootLoaderCallbacks {

    private static final BootLoaderCallbacks INSTANCE = new BootLoaderCallbacks();

    private volatile CRPBootLoaderCallback bootLoaderCallback;
    private volatile CRPOtaStateCallback otaStateCallback;

    private BootLoaderCallbacks() {
    }

    public static BootLoaderCallbacks getInstance() {
        return INSTANCE;
    }

    public void setBootLoaderCallback(CRPBootLoaderCallback bootLoaderCallback) {
        this.bootLoaderCallback = bootLoaderCallback;
    }

    public void setOtaStateCallback(CRPOtaStateCallback otaStateCallback) {
        this.otaStateCallback = otaStateCallback;
    }

    public void onEvent(byte event, byte value) {
        CRPBootLoaderCallback callback = bootLoaderCallback;
        if (callback != null) {
            callback.onEvent(event, value);
        }
    }

    /**
     * The same key byte reaches the bootloader callback first and then the OTA state callback;
     * either one may be unset on its own.
     */
    public void onKeyPress(byte key) {
        CRPBootLoaderCallback callback = bootLoaderCallback;
        if (callback != null) {
            callback.onKeyPress(key);
        }
        CRPOtaStateCallback stateCallback = otaStateCallback;
        if (stateCallback != null) {
            stateCallback.onOtaState(key);
        }
    }
}
