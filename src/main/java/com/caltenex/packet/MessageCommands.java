/*
 * Builds the frames that list which notification kinds the ring can show and that make it show
 * one. The kind is a single byte chosen by the caller.
 */
package com.caltenex.packet;

/**
 * Notification commands.
 * Layout of each frame: see Frame.
 */
public final class MessageCommands {

    private MessageCommands() {
    }

    /** 2/29 []: the notification kinds offered. */
    public static byte[] querySupportMessageList() {
        return Frame.build(2, 29);
    }

    /** 3/14 [kind]: show a notification of that kind. */
    public static byte[] sendMessage(byte messageType) {
        return Frame.build(3, 14, messageType);
    }
}
