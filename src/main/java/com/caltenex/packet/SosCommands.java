/*
 * Switches the ring's SOS function on or off and reads its state. Both use 2/32 and are told apart
 * by whether a flag byte follows.
 */
package com.caltenex.packet;

/**
 * SOS commands.
 * Layout of each frame: see Frame.
 */
public final class SosCommands {

    private SosCommands() {
    }

    /** 2/32 [1 on / 0 off]: the SOS function. */
    public static byte[] enableSos(boolean enable) {
        return Frame.build(2, 32, Frame.flag(enable));
    }

    /** 2/32 []: whether SOS is on. */
    public static byte[] querySosState() {
        return Frame.build(2, 32);
    }
}
