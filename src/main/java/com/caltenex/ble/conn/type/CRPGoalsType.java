/*
 * Only NOT_GOALS, byte 0, is listed, so getInstance answers NOT_GOALS for 0 and null for any other
 * byte.
 */
package com.caltenex.ble.conn.type;

/**
 * The goal of a workout or a day. Frames 3/9 (a daily goal) and 3/12 (a workout goal) name one by
 * its byte; the flag of getInstance says which of the two kinds the byte comes from. An unknown
 * byte gives null.
 */
public enum CRPGoalsType {
    NOT_GOALS(0);

    private final byte value;

    /**
     * The int is narrowed to a byte, which keeps values from 0 to 127 unchanged.
     */
    CRPGoalsType(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * The loop compares only the byte, by a linear search over values().
     */
    public static CRPGoalsType getInstance(byte value, boolean training) {
        for (CRPGoalsType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
