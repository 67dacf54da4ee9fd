/*
 * Maps the ring's byte to a control target by a linear search of values(); getValue returns the
 * byte for sending.
 */
package com.caltenex.ble.conn.type;

/**
 * What the ring's remote control drives (frames 2/26, 2/40 and 2/35). An unknown byte gives null.
 */
public enum CRPRemoteControlType {
    MUSIC(0),
    CAMERA(1);

    private final byte value;

    CRPRemoteControlType(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Example: byte 1 gives CAMERA, while byte 2 matches nothing and gives null.
     */
    public static CRPRemoteControlType getInstance(byte value) {
        for (CRPRemoteControlType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
