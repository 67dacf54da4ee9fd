/*
 * Converts between day bytes and constants by a linear search of values(). Callers can rely on a
 * non-null result.
 */
package com.caltenex.ble.conn.type;

/**
 * The day of a history record, as days back from today: TODAY is 0, YESTERDAY 1. The same
 * byte goes out in the history queries and comes back first in their replies. A day the ring names
 * that is not listed here counts as TODAY, so getInstance never answers null.
 */
public enum CRPHistoryDay {
    TODAY(0),
    YESTERDAY(1);

    private final byte value;

    CRPHistoryDay(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Example: byte 1 gives YESTERDAY.
     */
    public static CRPHistoryDay getInstance(byte value) {
        for (CRPHistoryDay item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // Example: byte 5 matches neither constant and falls through to TODAY, not null.
        return TODAY;
    }
}
