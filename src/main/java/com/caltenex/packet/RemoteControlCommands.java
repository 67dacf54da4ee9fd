/*
 * Builds the frames for the ring's remote control: its on or off state, what it drives, and the
 * phone's screen size. State and type go as one byte each, and the resolution goes as two
 * little-endian u16 values.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.type.CRPRemoteControlType;

/**
 * Remote control commands.
 * Layout of each frame: see Frame.
 */
public final class RemoteControlCommands {

    private RemoteControlCommands() {
    }

    /** 2/26 []: the remote control state. */
    public static byte[] queryRemoteControlState() {
        return Frame.build(2, 26);
    }

    /** 2/40 []: what the remote control drives. */
    public static byte[] queryRemoteControlType() {
        return Frame.build(2, 40);
    }

    /** 2/26 [1 on / 0 off]: set the remote control state. */
    public static byte[] sendRemoteControlState(boolean enable) {
        return Frame.build(2, 26, Frame.flag(enable));
    }

    /** 2/40 [1 on / 0 off]: turn the remote control on or off. */
    public static byte[] sendRemoteControlEnable(boolean enable) {
        return Frame.build(2, 40, Frame.flag(enable));
    }

    /** 2/35 [type]: what the remote control drives. */
    public static byte[] sendRemoteControlType(CRPRemoteControlType type) {
        return Frame.build(2, 35, type.getValue());
    }

    /** 3/22 [width u16, height u16]: the phone's screen size. */
    public static byte[] sendScreenResolution(int width, int height) {
        // Width comes first, then height, for 4 bytes in all. A 1080 by 2400 screen gives 38 04 60
        // 09, and values above 65535 lose their high bits.
        return Frame.build(3, 22, Frame.concat(Frame.u16(width), Frame.u16(height)));
    }
}
