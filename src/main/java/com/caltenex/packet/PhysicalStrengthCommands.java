/*
 * Reads physical strength from the ring, either the current value or a day's series, both on type
 * 7 through Frame.build. The day and segment bytes are sent as given, in that order.
 */
package com.caltenex.packet;

/**
 * Physical strength commands.
 * Layout of each frame: see Frame.
 */
public final class PhysicalStrengthCommands {

    private PhysicalStrengthCommands() {
    }

    /** 7/12 []: the strength now. */
    public static byte[] queryCurrentPhysicalStrength() {
        return Frame.build(7, 12);
    }

    /** 7/14 [day, segment]: a day's series (days back). */
    public static byte[] queryFullDayPhysicalStrength(byte day, byte segment) {
        return Frame.build(7, 14, day, segment);
    }
}
