/*
 * Holds the settings array itself, and getSettings returns that same array, so writes to it change
 * this object. toString prints signed bytes, so 0xFF shows as -1.
 */
package com.caltenex.ble.conn.bean;

import java.util.Arrays;

/**
 * The ring's settings block (frame 5/0), kept as the ring sends it.
 */
public class CRPSettingInfo {
    private final byte[] settings;

    public CRPSettingInfo(byte[] settings) {
        this.settings = settings;
    }

    public byte[] getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return "CRPSettingInfo{settings=" + Arrays.toString(settings)
                + "}";
    }
}
