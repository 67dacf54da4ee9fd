/*
 * Builds frames only; the same 2/4 pair queries with an empty payload and sets the reminder when
 * given the settings.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;

/**
 * Sit-still reminder commands.
 * Layout of each frame: see Frame.
 */
public final class ActivityReminderCommands {

    private ActivityReminderCommands() {
    }

    /** 2/4 []: the reminder settings. */
    public static byte[] queryActivityReminder() {
        return Frame.build(2, 4);
    }

    /** 2/4 [enable, startHour, endHour, period u16 (min)]: set the reminder. */
    public static byte[] sendActivityReminder(CRPActivityReminderInfo info) {
        // The (byte) cast keeps the low eight bits of each hour, so 23 goes out as 0x17; the
        // period follows as the bytes from Frame.u16.
        return Frame.build(2, 4, Frame.concat(new byte[]{Frame.flag(info.isEnable()), (byte) info.getStartHour(),
                (byte) info.getEndHour()}, Frame.u16(info.getPeriod())));
    }
}
