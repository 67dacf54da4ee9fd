/*
 * Builds the GoMore frames: checks whether GoMore is offered and whether a key is stored, reads
 * the chip id and version, and stores a key. All of them use type 7, and only the key write has a
 * payload.
 */
package com.caltenex.packet;

/**
 * GoMore (the ring's fitness algorithm) commands.
 * Layout of each frame: see Frame.
 */
public final class GomoreCommands {

    private GomoreCommands() {
    }

    /** 7/2 []: the chip id the GoMore key is bound to. */
    public static byte[] queryGomoreEUID() {
        return Frame.build(7, 2);
    }

    /** 7/13 []: the GoMore version. */
    public static byte[] queryGomoreVersion() {
        return Frame.build(7, 13);
    }

    /** 7/1 []: whether a key is stored. */
    public static byte[] querySavedGomoreKey() {
        return Frame.build(7, 1);
    }

    /** 7/0 []: whether GoMore is offered. */
    public static byte[] querySupportGomore() {
        return Frame.build(7, 0);
    }

    /** 7/3 [key UTF-8]: store the key; the ring answers 7/3 [ok]. */
    public static byte[] sendGomoreKey(String userKey) {
        // The key goes as raw UTF-8 with no length byte, so only the frame's LEN marks where it
        // ends.
        return Frame.build(7, 3, Frame.utf8(userKey));
    }
}
