/*
 * Maps the ring's byte to a power level by a linear search of values(); getValue returns the byte
 * for sending.
 */
package com.caltenex.ble.conn.type;

/**
 * The radio transmit power level (frame 2/39). An unknown byte gives null.
 */
public enum CRPRFPower {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    private final byte value;

    CRPRFPower(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Example: byte 2 gives HIGH, while byte 3 gives null.
     */
    public static CRPRFPower getInstance(byte value) {
        for (CRPRFPower item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
