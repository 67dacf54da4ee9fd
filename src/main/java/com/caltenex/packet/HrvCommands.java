/*
 * Builds the HRV frames for spot measurement, the timed-measurement interval and history reads.
 * Each method is a single Frame.build call, and reads differ from writes on the same id only by
 * having an empty payload.
 */
package com.caltenex.packet;

/**
 * HRV commands.
 * Layout of each frame: see Frame.
 */
public final class HrvCommands {

    private HrvCommands() {
    }

    /** 2/7 [minutes u8, 0 = off]: timed measurement every so many minutes. */
    public static byte[] setTimingHrv(int minutes) {
        // The int is cast to one byte, so the interval is 0 to 255 minutes, with 0 as off.
        return Frame.build(2, 7, (byte) minutes);
    }

    /** 2/10 []: the spot readings kept by the ring. */
    public static byte[] queryHistoryHrv() {
        return Frame.build(2, 10);
    }

    /** 2/16 [day, segment]: a day's timed series (days back). */
    public static byte[] queryHistoryTimingHrv(byte day, byte segment) {
        return Frame.build(2, 16, day, segment);
    }

    /** 2/7 []: the timed measurement interval. */
    public static byte[] queryTimingHrvState() {
        // This shares 2/7 with setTimingHrv, and the empty payload is what marks it as a read.
        return Frame.build(2, 7);
    }

    /** 1/10 [1 start / 0 stop]: a spot measurement; the result comes as 1/10 [hrv]. */
    public static byte[] measureHrv(boolean start) {
        return Frame.build(1, 10, Frame.flag(start));
    }
}
