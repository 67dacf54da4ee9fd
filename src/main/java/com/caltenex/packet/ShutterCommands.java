/*
 * Turns the ring's camera shutter role on or off and reads it back, both on 2/38. A flag byte
 * marks the write, and no payload marks the read.
 */
package com.caltenex.packet;

/**
 * Camera shutter commands.
 * Layout of each frame: see Frame.
 */
public final class ShutterCommands {

    private ShutterCommands() {
    }

    /** 2/38 [1 on / 0 off]: the ring as camera shutter. */
    public static byte[] enableShutter(boolean enable) {
        return Frame.build(2, 38, Frame.flag(enable));
    }

    /** 2/38 []: whether the shutter is on. */
    public static byte[] queryShutterState() {
        return Frame.build(2, 38);
    }
}
