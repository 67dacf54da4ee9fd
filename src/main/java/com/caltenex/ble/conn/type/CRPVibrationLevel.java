/*
 * Maps the ring's byte to a strength by a linear search of values(); getValue returns the byte for
 * sending.
 */
package com.caltenex.ble.conn.type;

/**
 * The vibration strength (frame 9/0). An unknown byte gives null.
 */
public enum CRPVibrationLevel {
    OFF(0),
    WEAK(1),
    MEDIUM(2),
    STRONG(3);

    private final byte value;

    CRPVibrationLevel(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Example: byte 3 gives STRONG, while byte 4 gives null.
     */
    public static CRPVibrationLevel getInstance(byte value) {
        for (CRPVibrationLevel item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
