/*
 * Builds the heart rate frames for spot measurement, the timed-measurement interval and history
 * reads, using the same id pattern as the blood oxygen, HRV and stress classes. Each method is one
 * Frame.build call.
 */
package com.caltenex.packet;

/**
 * Heart rate commands.
 * Layout of each frame: see Frame.
 */
public final class HeartRateCommands {

    private HeartRateCommands() {
    }

    /** 2/6 [minutes u8, 0 = off]: timed measurement every so many minutes. */
    public static byte[] setTimingHeartRate(int minutes) {
        // The int is cast to one byte, so the interval is 0 to 255 minutes.
        return Frame.build(2, 6, (byte) minutes);
    }

    /** 2/9 []: the spot readings kept by the ring. */
    public static byte[] queryHistoryHeartRate() {
        return Frame.build(2, 9);
    }

    /** 2/15 [day, segment]: a day's timed series (days back). */
    public static byte[] queryHistoryTimingHeartRate(byte day, byte segment) {
        return Frame.build(2, 15, day, segment);
    }

    /** 2/6 []: the timed measurement interval. */
    public static byte[] queryTimingHeartRateState() {
        // An empty payload on 2/6 is the read, and the byte sent by setTimingHeartRate is what
        // turns it into a write.
        return Frame.build(2, 6);
    }

    /** 1/9 [1 start / 0 stop]: a spot measurement; live values come on 2A37, the result as 1/9 [bpm]. */
    public static byte[] measureHeartRate(boolean start) {
        return Frame.build(1, 9, Frame.flag(start));
    }
}
