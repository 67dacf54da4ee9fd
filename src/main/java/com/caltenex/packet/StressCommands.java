/*
 * Builds the stress frames for spot measurement, the timed-measurement interval and history reads,
 * following the same ids-and-payload pattern as the other timed measurements. Each method is one
 * Frame.build call.
 */
package com.caltenex.packet;

/**
 * Stress commands.
 * Layout of each frame: see Frame.
 */
public final class StressCommands {

    private StressCommands() {
    }

    /** 2/45 [minutes u8, 0 = off]: timed measurement every so many minutes. */
    public static byte[] setTimingStress(int minutes) {
        // The int is cast to one byte, so the interval is 0 to 255 minutes, with 0 turning timing
        // off.
        return Frame.build(2, 45, (byte) minutes);
    }

    /** 2/25 []: the spot readings kept by the ring. */
    public static byte[] queryHistoryStress() {
        return Frame.build(2, 25);
    }

    /** 2/47 [day, segment]: a day's timed series (days back). */
    public static byte[] queryHistoryTimingStress(byte day, byte segment) {
        return Frame.build(2, 47, day, segment);
    }

    /** 2/45 []: the timed measurement interval. */
    public static byte[] queryTimingStressState() {
        // This shares 2/45 with setTimingStress, and only the empty payload makes it a read.
        return Frame.build(2, 45);
    }

    /** 1/14 [1 start / 0 stop]: a spot measurement; the result comes as 1/14 [stress]. */
    public static byte[] measureStress(boolean start) {
        return Frame.build(1, 14, Frame.flag(start));
    }
}
