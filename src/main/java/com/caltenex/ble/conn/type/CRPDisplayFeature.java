/*
 * Maps the ring's byte to a screen constant by a linear search of values(); getValue returns the
 * byte for sending.
 */
package com.caltenex.ble.conn.type;

/**
 * A screen the ring can show (frames 2/43 and 2/44). An unknown byte gives null.
 */
public enum CRPDisplayFeature {
    TIME(0),
    STEPS(1),
    HEART_RATE(2),
    BLOOD_OXYGEN(3),
    SLEEP(4),
    BATTERY(5);

    private final byte value;

    CRPDisplayFeature(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Example: byte 3 gives BLOOD_OXYGEN, while byte 6 matches no constant and gives null.
     */
    public static CRPDisplayFeature getInstance(byte value) {
        for (CRPDisplayFeature item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
