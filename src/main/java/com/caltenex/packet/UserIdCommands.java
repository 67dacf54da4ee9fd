/*
 * Checks, removes or asks about a bound user id through 1/40. The first payload byte picks the
 * action, and any id follows as UTF-8 with no length byte, so LEN marks its end. Replies repeat
 * that byte, and a 0 after it means success.
 */
package com.caltenex.packet;

/**
 * User id binding commands (all on 1/40, told apart by the first byte).
 * Layout of each frame: see Frame.
 */
public final class UserIdCommands {

    private UserIdCommands() {
    }

    /** 1/40 [1, uid UTF-8]: check the id; reply 1/40 [1, 0 = ok]. */
    public static byte[] checkUserId(String uid) {
        // The leading 1 is the check selector, and the id bytes follow straight after it.
        return Frame.build(1, 40, Frame.concat(new byte[]{1}, Frame.utf8(uid)));
    }

    /** 1/40 [0xFF, uid UTF-8]: unbind the id; reply 1/40 [0xFF, 0 = ok]. */
    public static byte[] deleteUserId(String uid) {
        return Frame.build(1, 40, Frame.concat(new byte[]{(byte) 0xFF}, Frame.utf8(uid)));
    }

    /** 1/40 [0]: whether an id is bound; reply 1/40 [0, bound]. */
    public static byte[] queryUserIdBound() {
        return Frame.build(1, 40, (byte) 0);
    }
}
