/*
 * Reads or sets the vibration strength on 9/0. The write puts a leading 0 before the level,
 * matching the layout the read gets back.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.type.CRPVibrationLevel;

/**
 * Vibration strength commands.
 * Layout of each frame: see Frame.
 */
public final class VibrationCommands {

    private VibrationCommands() {
    }

    /** 9/0 []: the vibration strength; reply 9/0 [0, level]. */
    public static byte[] queryVibrationLevel() {
        return Frame.build(9, 0);
    }

    /** 9/0 [0, level]: set the vibration strength. */
    public static byte[] sendVibrationLevel(CRPVibrationLevel level) {
        return Frame.build(9, 0, (byte) 0, level.getValue());
    }
}
