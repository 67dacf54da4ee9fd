/*
 * Maps the ring's byte to a constant by a linear search of values(); getValue returns the byte for
 * sending.
 */
package com.caltenex.ble.conn.type;

/**
 * How the ring measures blood oxygen (frame 2/37). An unknown byte gives null.
 */
public enum CRPBloodOxygenType {
    SINGLE(0),
    CONTINUOUS(1);

    private final byte value;

    CRPBloodOxygenType(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Compares the bytes directly, so any byte other than 0 or 1 finds no match.
     */
    public static CRPBloodOxygenType getInstance(byte value) {
        for (CRPBloodOxygenType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
