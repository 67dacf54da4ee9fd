/*
 * Builds the frames to read and set the daily goals and the training-day goal, and to tell the
 * ring that a goal was met. Writes pack bean fields with Frame's little-endian helpers, in a fixed
 * order that the ring reads by position.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.bean.CRPDailyGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingDayGoalsInfo;

/**
 * Goal commands.
 * Layout of each frame: see Frame.
 */
public final class GoalsCommands {

    private GoalsCommands() {
    }

    /** 2/2 []: the daily goals. */
    public static byte[] queryDailyGoals() {
        return Frame.build(2, 2);
    }

    /** 2/3 []: the training-day goal. */
    public static byte[] queryTrainingDayGoals() {
        return Frame.build(2, 3);
    }

    /** 2/2 [steps u32, kcal u16, trainingMinutes u16, distance u32 (m)]: set the daily goals. */
    public static byte[] sendDailyGoals(CRPDailyGoalsInfo goals) {
        // The field order and widths make a 12-byte payload: steps 4, calories 2, minutes 2,
        // distance 4. For example, 10000 steps go as 10 27 00 00.
        return Frame.build(2, 2, Frame.concat(Frame.u32(goals.getSteps()), Frame.u16(goals.getCalories()),
                Frame.u16(goals.getTrainingMinutes()), Frame.u32(goals.getDistance())));
    }

    /** 3/9 [goal]: a daily goal was reached. */
    public static byte[] sendGoalsComplete(byte goalsType) {
        return Frame.build(3, 9, goalsType);
    }

    /** 2/3 [enable, weekdays, minutes u16]: set the training-day goal. */
    public static byte[] sendTrainingDayGoals(CRPTrainingDayGoalsInfo goals) {
        // Weekdays is cast to one byte, so only its low 8 bits are sent. Together with the enable
        // flag and the u16 minutes, the payload is 4 bytes.
        return Frame.build(2, 3, Frame.concat(new byte[]{Frame.flag(goals.isEnable()), (byte) goals.getWeekdays()},
                Frame.u16(goals.getMinutes())));
    }
}
