/*
 * Maps the ring's byte to a constant by a linear search of values(); getValue returns the byte for
 * sending.
 */
package com.caltenex.ble.conn.type;

/**
 * Whether the ring is activated (frame 5/7). An unknown byte gives null.
 */
public enum CRPActivationState {
    NOT_ACTIVATED(0),
    ACTIVATED(1);

    private final byte value;

    CRPActivationState(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Compares the bytes directly, so any byte other than 0 or 1 finds no match.
     */
    public static CRPActivationState getInstance(byte value) {
        for (CRPActivationState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
