/*
 * Builds the single blood pressure frame, which starts or stops a spot measurement through
 * Frame.build with one flag byte.
 */
package com.caltenex.packet;

/**
 * Blood pressure commands.
 * Layout of each frame: see Frame.
 */
public final class BloodPressureCommands {

    private BloodPressureCommands() {
    }

    /** 1/25 [1 start / 0 stop]: a spot measurement; the result comes as 1/25 [sbp, dbp]. */
    public static byte[] measureBloodPressure(boolean start) {
        return Frame.build(1, 25, Frame.flag(start));
    }
}
