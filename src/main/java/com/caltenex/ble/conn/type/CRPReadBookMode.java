/*
 * Maps the ring's byte to OFF or ON by a linear search of values(); getValue returns the byte for
 * sending.
 */
package com.caltenex.ble.conn.type;

/**
 * The reading mode switch (frame 2/34). An unknown byte gives null.
 */
public enum CRPReadBookMode {
    OFF(0),
    ON(1);

    private final byte value;

    CRPReadBookMode(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Any byte other than 0 or 1 finds no match.
     */
    public static CRPReadBookMode getInstance(byte value) {
        for (CRPReadBookMode item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
