/*
 * Reads or sets the heart rate alert on 2/5. The write adds an enable flag and a threshold byte,
 * and that payload is how the ring tells it apart from the empty read.
 */
package com.caltenex.packet;

/**
 * Heart rate alert commands.
 * Layout of each frame: see Frame.
 */
public final class HeartRateAlertCommands {

    private HeartRateAlertCommands() {
    }

    /** 2/5 []: the alert setting. */
    public static byte[] queryHeartRateAlert() {
        return Frame.build(2, 5);
    }

    /** 2/5 [enable, bpm]: set the alert. */
    public static byte[] sendHeartRateAlert(boolean enable, byte threshold) {
        return Frame.build(2, 5, Frame.flag(enable), threshold);
    }
}
