package com.caltenex.firmware;

import com.caltenex.ble.conn.callback.CRPNewFirmwareVersionCallback;
import com.caltenex.ble.conn.type.CRPFirmwareCheckType;

/**
 * Checks whether newer firmware than the ring's exists. The firmware source (a server) is not
 * part of the SDK yet, so a check asked for now gets no answer; the request is kept for it.
 */
public final class FirmwareChecker {

    private static final FirmwareChecker INSTANCE = new FirmwareChecker();

    private String version;
    private CRPFirmwareCheckType checkType;
    private CRPNewFirmwareVersionCallback callback;

    private FirmwareChecker() {
    }

    public static FirmwareChecker getInstance() {
        return INSTANCE;
    }

    public synchronized void checkFirmwareVersion(String version, CRPFirmwareCheckType checkType,
            CRPNewFirmwareVersionCallback callback) {
        this.version = version;
        this.checkType = checkType;
        this.callback = callback;
    }
}
