package com.caltenex.ota;

import com.caltenex.ble.conn.listener.CRPOtaListener;
import com.caltenex.ble.conn.type.CRPOtaMcu;

import java.io.File;

/**
 * Firmware upgrades of the ring. The firmware download and the transfer to the ring's
 * bootloader are not part of the SDK yet: an upgrade asked for now ends at once with onError, so
 * that the caller is not left waiting, and there is never one under way to abort.
 */
public final class OtaManager {

    /** The error code of an upgrade that cannot run. */
    public static final int ERROR_UNAVAILABLE = -1;

    private static final OtaManager INSTANCE = new OtaManager();

    private OtaManager() {
    }

    public static OtaManager getInstance() {
        return INSTANCE;
    }

    public void startOta(CRPOtaMcu otaMcu, CRPOtaListener otaListener) {
        startOta(otaMcu, null, otaListener);
    }

    public void startOta(CRPOtaMcu otaMcu, File file, CRPOtaListener otaListener) {
        if (otaListener != null) {
            otaListener.onError(ERROR_UNAVAILABLE, "Firmware upgrade unavailable: " + otaMcu);
        }
    }

    /** Aborts the upgrade under way; none runs yet. */
    public void abort() {
    }
}
