/*
 * Builds the byte frames the app sends the ring about blood oxygen: spot measurements, the
 * timed-measurement interval and history reads. Each method picks a type, a feature and a payload
 * and hands them to Frame.build, so nothing is sent or kept here.
 */
package com.caltenex.packet;

/**
 * Blood oxygen commands.
 * Layout of each frame: see Frame.
 */
public final class BloodOxygenCommands {

    private BloodOxygenCommands() {
    }

    /** 2/8 [minutes u8, 0 = off]: timed measurement every so many minutes. */
    public static byte[] setTimingBloodOxygen(int minutes) {
        // The int is cast to one byte, so the interval is 0 to 255 minutes, and 0 turns timing
        // off.
        return Frame.build(2, 8, (byte) minutes);
    }

    /** 2/11 []: the spot readings kept by the ring. */
    public static byte[] queryHistoryBloodOxygen() {
        return Frame.build(2, 11);
    }

    /** 2/17 [day, segment]: a day's timed series (days back). */
    public static byte[] queryHistoryTimingBloodOxygen(byte day, byte segment) {
        return Frame.build(2, 17, day, segment);
    }

    /** 2/37 []: how the ring measures. */
    public static byte[] querySupportBloodOxygenType() {
        return Frame.build(2, 37);
    }

    /** 2/8 []: the timed measurement interval. */
    public static byte[] queryTimingBloodOxygenState() {
        // Uses the same 2/8 as setTimingBloodOxygen but with an empty payload, and that empty
        // payload is what makes it a read.
        return Frame.build(2, 8);
    }

    /** 1/11 [1 start / 0 stop]: a spot measurement; the result comes as 1/11 [%]. */
    public static byte[] measureBloodOxygen(boolean start) {
        return Frame.build(1, 11, Frame.flag(start));
    }
}
