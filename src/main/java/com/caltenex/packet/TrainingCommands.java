/*
 * Builds the workout frames: listing and reading workouts on 2/20, day-long sessions on type 7,
 * the workout state and start on 1/12, and goal-reached notices. 2/20 is split by a record
 * selector byte, 1 for the list and 5 for one workout.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.bean.CRPTrainingGoalsInfo;

/**
 * Workout commands.
 * Layout of each frame: see Frame.
 */
public final class TrainingCommands {

    private TrainingCommands() {
    }

    /** 7/9 [index]: one day-long session. */
    public static byte[] queryDailyTraining(int index) {
        // The int index is cast to one byte, so only 0 to 255 reach the ring unchanged.
        // queryTraining casts its index the same way.
        return Frame.build(7, 9, (byte) index);
    }

    /** 7/8 []: the day-long sessions' start times. */
    public static byte[] queryHistoryDailyTraining() {
        return Frame.build(7, 8);
    }

    /** 2/20 [1]: the workout list (record 1). */
    public static byte[] queryHistoryTraining() {
        return Frame.build(2, 20, (byte) 1);
    }

    /** 2/12 []: the workout types offered. */
    public static byte[] querySupportTraining() {
        return Frame.build(2, 12);
    }

    /** 2/20 [5, index]: one workout (record 5). */
    public static byte[] queryTraining(int index) {
        return Frame.build(2, 20, (byte) 5, (byte) index);
    }

    /** 1/12 []: the workout state. */
    public static byte[] queryTrainingState() {
        // An empty 1/12 is the read, and sendTraining's payload on the same id is the write.
        return Frame.build(1, 12);
    }

    /** 1/12 [mode or state, goal type, goal value u32]: start a workout of a type, or set its state. */
    public static byte[] sendTraining(byte modeOrState, CRPTrainingGoalsInfo goals) {
        // The payload is 6 bytes: mode or state, the goal type byte from the bean's enum, then the
        // goal value in little-endian order. A goal of 5000 gives 88 13 00 00 at the end.
        return Frame.build(1, 12, Frame.concat(new byte[]{modeOrState, goals.getGoalsType().getValue()},
                Frame.u32(goals.getGoalValue())));
    }

    /** 3/12 [goal]: a workout goal was reached. */
    public static byte[] sendTrainingGoalsComplete(byte goalsType) {
        return Frame.build(3, 12, goalsType);
    }
}
