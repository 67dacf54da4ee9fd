/*
 * Splits a 9/1 payload into 5-byte alarm records and builds one CRPAlarmInfo per record, in
 * payload order.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPAlarmInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarm list, frame 9/1: 5-byte records [slot][enable][hour][minute][repeat weekdays].
 */
public final class AlarmParser {

    private static final int ALARM_RECORD = 5;

    private AlarmParser() {
    }

    public static List<CRPAlarmInfo> parseAlarmList(byte[] value) {
        // The list is created before the loop and always returned, so callers get an empty list
        // rather than null when no record is read.
        List<CRPAlarmInfo> list = new ArrayList<>();
        for (int i = 0; i < Payload.records(value, 0, ALARM_RECORD); i++) {
            // Record i starts at i * 5, so record 2 starts at byte 10 and its enable flag sits at
            // byte 11, where any nonzero value counts as on.
            int at = i * ALARM_RECORD;
            list.add(new CRPAlarmInfo(Payload.u8(value, at), value[at + 1] != 0, Payload.u8(value, at + 2),
                    Payload.u8(value, at + 3), Payload.u8(value, at + 4)));
        }
        return list;
    }
}
