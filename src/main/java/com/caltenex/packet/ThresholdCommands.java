/*
 * Drives the wear-detection thresholds: measure off the wrist, measure on it, have the ring work
 * out both, then read them. Each step is a 6/2 frame whose selector byte names it, and every reply
 * echoes that byte first.
 */
package com.caltenex.packet;

/**
 * Wear-detection threshold commands (all on 6/2, told apart by the first byte).
 * Layout of each frame: see Frame.
 */
public final class ThresholdCommands {

    private ThresholdCommands() {
    }

    /** 6/2 [8]: work out the thresholds; reply 6/2 [8, air u16, wear u16]. */
    public static byte[] calculateThreshold() {
        return Frame.build(6, 2, (byte) 8);
    }

    /** 6/2 [7]: the thresholds; reply 6/2 [7, air u16, wear u16]. */
    public static byte[] queryThreshold() {
        return Frame.build(6, 2, (byte) 7);
    }

    /** 6/2 [5]: measure off the wrist; reply 6/2 [5] when done. */
    public static byte[] startAirThreshold() {
        return Frame.build(6, 2, (byte) 5);
    }

    /** 6/2 [6]: measure on the wrist; reply 6/2 [6] when done. */
    public static byte[] startWearThreshold() {
        return Frame.build(6, 2, (byte) 6);
    }
}
