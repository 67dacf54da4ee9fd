/*
 * Reads or sets the reading mode on 2/34. The write carries the single byte from
 * CRPReadBookMode.getValue, and the empty payload makes the read.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.type.CRPReadBookMode;

/**
 * Reading mode commands.
 * Layout of each frame: see Frame.
 */
public final class ReadBookCommands {

    private ReadBookCommands() {
    }

    /** 2/34 []: the reading mode. */
    public static byte[] queryReadBookMode() {
        return Frame.build(2, 34);
    }

    /** 2/34 [mode]: set the reading mode. */
    public static byte[] sendReadBookMode(CRPReadBookMode mode) {
        return Frame.build(2, 34, mode.getValue());
    }
}
