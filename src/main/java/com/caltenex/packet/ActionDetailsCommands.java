/*
 * Builds the frame bytes only, and sending is up to the caller; day and segment pass through
 * unchanged as payload bytes.
 */
package com.caltenex.packet;

/**
 * Activity-count queries.
 * Layout of each frame: see Frame.
 */
public final class ActionDetailsCommands {

    private ActionDetailsCommands() {
    }

    /** 2/19 [day, segment]: the day's activity counts (days back). */
    public static byte[] queryActionDetails(byte day, byte segment) {
        return Frame.build(2, 19, day, segment);
    }
}
