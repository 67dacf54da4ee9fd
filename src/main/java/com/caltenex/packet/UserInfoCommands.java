/*
 * Writes the wearer's profile to the ring as five single bytes on 2/0.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.bean.CRPUserInfo;

/**
 * The wearer's profile.
 * Layout of each frame: see Frame.
 */
public final class UserInfoCommands {

    private UserInfoCommands() {
    }

    /** 2/0 [weight kg, height cm, gender, age, step length cm] (u8 each). */
    public static byte[] sendUserInfo(CRPUserInfo userInfo) {
        // Each int is cast to one byte, so each field holds 0 to 255. For example, a weight of 70
        // goes as 46.
        return Frame.build(2, 0, (byte) userInfo.getWeight(), (byte) userInfo.getHeight(), (byte) userInfo.getGender(),
                (byte) userInfo.getAge(), (byte) userInfo.getStepLength());
    }
}
