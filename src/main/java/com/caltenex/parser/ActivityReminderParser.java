/*
 * Decodes the 2/4 reply into a CRPActivityReminderInfo, returning null when the payload is too
 * short.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;

/**
 * The sit-still reminder, frame 2/4: [enable][start hour][end hour][period minutes u16].
 */
public final class ActivityReminderParser {

    private ActivityReminderParser() {
    }

    public static CRPActivityReminderInfo parseActivityReminder(byte[] value) {
        if (Payload.shorterThan(value, 5)) {
            return null;
        }
        // Any nonzero first byte counts as enabled. The period is the u16 at bytes 3 and 4, so 3C
        // 00 means 60 minutes.
        return new CRPActivityReminderInfo(value[0] != 0, Payload.u8(value, 1), Payload.u8(value, 2),
                Payload.u16(value, 3));
    }
}
