/*
 * Builds the frames that read and set the ring's screen: lock time, brightness and which screens
 * appear. Reads and writes share ids and differ only by payload, and the screen list is written as
 * a count byte followed by one byte per feature.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.type.CRPDisplayFeature;

import java.util.List;

/**
 * Screen commands.
 * Layout of each frame: see Frame.
 */
public final class DisplayCommands {

    private DisplayCommands() {
    }

    /** 2/41 []: the screen lock time. */
    public static byte[] queryAutoLock() {
        return Frame.build(2, 41);
    }

    /** 2/42 []: the brightness. */
    public static byte[] queryBrightness() {
        return Frame.build(2, 42);
    }

    /** 2/44 []: the screens shown. */
    public static byte[] queryDisplayFeature() {
        return Frame.build(2, 44);
    }

    /** 2/43 []: the screens offered. */
    public static byte[] querySupportDisplayFeature() {
        return Frame.build(2, 43);
    }

    /** 2/41 [seconds]: set the screen lock time. */
    public static byte[] sendAutoLock(byte autoLockTime) {
        return Frame.build(2, 41, autoLockTime);
    }

    /** 2/42 [level]: set the brightness. */
    public static byte[] sendBrightness(byte brightness) {
        return Frame.build(2, 42, brightness);
    }

    /** 2/44 [count, feature…]: the screens to show, in order. */
    public static byte[] sendDisplayFeature(List<CRPDisplayFeature> features) {
        // One extra byte holds the count. An empty list gives the one-byte payload [0], which is
        // still distinct from the empty query frame.
        byte[] payload = new byte[features.size() + 1];
        // The cast keeps the low 8 bits, so the count byte matches the list only for up to 255
        // features.
        payload[0] = (byte) features.size();
        for (int i = 0; i < features.size(); i++) {
            // The payload index is i + 1 because byte 0 is the count. List order becomes screen
            // order, so [A, B] gives [2, A, B].
            payload[i + 1] = features.get(i).getValue();
        }
        return Frame.build(2, 44, payload);
    }
}
