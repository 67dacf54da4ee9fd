/*
 * Builds frames only. The 9/1 pair reads the alarm list when empty and writes one alarm when given
 * a record; 9/2 deletes alarms.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.bean.CRPAlarmInfo;

/**
 * Alarm commands.
 * Layout of each frame: see Frame.
 */
public final class AlarmCommands {

    private AlarmCommands() {
    }

    /** 9/2 [slot]: delete one alarm. */
    public static byte[] deleteAlarm(byte index) {
        return Frame.build(9, 2, index);
    }

    /** 9/2 [0xFF]: delete every alarm. */
    public static byte[] deleteAllAlarm() {
        // A slot byte of 0xFF selects every alarm, so deleteAlarm with slot 0xFF builds the same
        // frame.
        return Frame.build(9, 2, (byte) 0xFF);
    }

    /** 9/1 []: the alarm list. */
    public static byte[] queryAllAlarm() {
        return Frame.build(9, 1);
    }

    /** 9/1 [slot, enable, hour, minute, repeat]: set one alarm, one record as in the list reply. */
    public static byte[] sendAlarm(CRPAlarmInfo alarm) {
        // Each field is cast to a single byte, keeping its low eight bits, and the id picks the
        // slot.
        return Frame.build(9, 1, (byte) alarm.getId(), Frame.flag(alarm.isEnable()), (byte) alarm.getHour(),
                (byte) alarm.getMinute(), (byte) alarm.getRepeat());
    }
}
