/*
 * Wraps the raw settings block in a bean without decoding any field; a null or empty payload gives
 * null.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPSettingInfo;

/**
 * The settings block, frame 5/0, kept as the ring sends it (DeviceCommands.sendSettingInfo
 * writes it back).
 */
public final class SettingParser {

    private SettingParser() {
    }

    public static CRPSettingInfo parseSetting(byte[] value) {
        if (Payload.shorterThan(value, 1)) {
            return null;
        }
        // The bytes are cloned, so later changes to the caller's array do not reach the bean.
        return new CRPSettingInfo(value.clone());
    }
}
