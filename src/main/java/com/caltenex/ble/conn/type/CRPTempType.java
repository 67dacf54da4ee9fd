/*
 * Only SLEEP_TEMP, byte 0, is listed, so getInstance answers it for 0 and null for any other byte.
 */
package com.caltenex.ble.conn.type;

/**
 * The kind of timed temperature measurement named in frame 2/21. An unknown byte gives null.
 */
public enum CRPTempType {
    SLEEP_TEMP(0);

    private final byte value;

    CRPTempType(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * A linear search of values(); getValue returns the byte for sending.
     */
    public static CRPTempType getInstance(byte value) {
        for (CRPTempType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
