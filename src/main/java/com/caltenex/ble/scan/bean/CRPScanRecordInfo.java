/*
 * Holds a fixed platform set once in the constructor; CRPScanRecordParser gives PLATFORM_NONE for
 * a device without the vendor service, and BLUETRUM or GOODIX otherwise.
 */
package com.caltenex.ble.scan.bean;

/**
 * What an advertising record tells about a ring: the platform of its MCU.
 */
public class CRPScanRecordInfo {

    /** The MCU platform, which decides the firmware upgrade path. */
    public enum McuPlatform {
        PLATFORM_NONE,
        PLATFORM_BLUETRUM,
        PLATFORM_GOODIX
    }

    private final McuPlatform platform;

    public CRPScanRecordInfo(McuPlatform platform) {
        this.platform = platform;
    }

    public McuPlatform getPlatform() {
        return platform;
    }
}
