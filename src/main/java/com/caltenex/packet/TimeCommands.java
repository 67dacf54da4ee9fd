/*
 * Builds the frame that sets the ring's clock from the phone's current time, shifted by the
 * phone's zone offset.
 */
package com.caltenex.packet;

/**
 * The clock command. The ring keeps the phone's local wall-clock time;
 * com.caltenex.command.TimeCommands.convertTimestamp turns its times back into epoch ms.
 * Layout of each frame: see Frame.
 */
public final class TimeCommands {

    private TimeCommands() {
    }

    /** 2/1 [local seconds u32]: set the ring's clock to now. */
    public static byte[] syncTime() {
        // The time is read when the frame is built, so a frame held before sending leaves the ring
        // behind by that delay.
        return Frame.build(2, 1, Frame.u32(Frame.localSeconds(System.currentTimeMillis())));
    }
}
