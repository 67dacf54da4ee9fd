/*
 * Decodes goal replies into goal beans: a daily record of 12 bytes (steps, kcal, training minutes,
 * distance) and a training-day record of 4 bytes. A payload that is null or too short gives null,
 * so callers must check for null.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPDailyGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingDayGoalsInfo;

/**
 * Goals: frame 2/2 [steps u32][kcal u16][training minutes u16][distance m u32] and frame 2/3
 * [enable][weekdays][minutes u16].
 */
public final class GoalsParser {

    private GoalsParser() {
    }

    public static CRPDailyGoalsInfo parseDailyGoals(byte[] value) {
        if (Payload.shorterThan(value, 12)) {
            return null;
        }
        // Each u32 is cast to int, so a value above Integer.MAX_VALUE comes out negative.
        return new CRPDailyGoalsInfo((int) Payload.u32(value, 0), Payload.u16(value, 4), Payload.u16(value, 6),
                (int) Payload.u32(value, 8));
    }

    public static CRPTrainingDayGoalsInfo parseTrainingDayGoals(byte[] value) {
        if (Payload.shorterThan(value, 4)) {
            return null;
        }
        // Any nonzero enable byte counts as enabled.
        return new CRPTrainingDayGoalsInfo(value[0] != 0, Payload.u8(value, 1), Payload.u16(value, 2));
    }
}
