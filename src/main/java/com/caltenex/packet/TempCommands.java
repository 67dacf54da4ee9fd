/*
 * Builds the temperature frames. Unlike heart rate or blood oxygen, timing here is a plain on or
 * off flag rather than a number of minutes, and the history read on 2/22 takes a day and a
 * segment.
 */
package com.caltenex.packet;

/**
 * Temperature commands.
 * Layout of each frame: see Frame.
 */
public final class TempCommands {

    private TempCommands() {
    }

    /** 2/21 [1 on / 0 off]: timed temperature measurement. */
    public static byte[] setTimingTemp(boolean enable) {
        return Frame.build(2, 21, Frame.flag(enable));
    }

    /** 2/22 [day, segment]: a day's timed series (days back). */
    public static byte[] queryHistoryTemp(byte day, byte segment) {
        return Frame.build(2, 22, day, segment);
    }

    /** 2/21 []: the timed measurement state; reply 2/21 [interval, type]. */
    public static byte[] queryTimingTempState() {
        return Frame.build(2, 21);
    }

    /** 1/32 [1 start / 0 stop]: a spot measurement; the result comes as 1/32 [0.1 °C u16]. */
    public static byte[] measureTemp(boolean start) {
        // The reply is in tenths of a degree, so a u16 of 365 means 36.5 °C.
        return Frame.build(1, 32, Frame.flag(start));
    }
}
