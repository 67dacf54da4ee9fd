/*
 * Holds one workout record in final fields set once by the constructor and returned by plain
 * getters. The start and end times, the counters and the heart rate list are stored exactly as
 * passed, with no checks or conversion.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * One workout (frame 2/20, record 5): its type, start and end (epoch ms; rawStartTime is the
 * ring's local time in ms), seconds of valid time, steps, distance (m), calories (kcal), goal and
 * the heart rate series (bpm).
 */
public class CRPTrainingInfo {
    private final int type;
    /**
     * Example: a 30-minute workout has endTime - startTime = 1,800,000 ms.
     */
    private final long startTime;
    private final long endTime;
    /**
     * This value uses the ring's own clock rather than epoch time, so do not subtract it from
     * startTime or endTime.
     */
    private final long rawStartTime;
    /**
     * This count is in seconds, while the times are in ms, so compare validTime * 1000 with
     * endTime - startTime.
     */
    private final int validTime;
    private final int steps;
    private final int distance;
    private final int calories;
    /**
     * A raw int, not a CRPGoalsType; CRPGoalsType.getInstance takes a byte and a training flag to
     * map it.
     */
    private final int goalType;
    private final int goalValue;
    /**
     * The list reference is kept as passed, so getHrList returns the caller's own list.
     */
    private final List<Integer> hrList;

    public CRPTrainingInfo(int type, long startTime, long endTime, long rawStartTime, int validTime, int steps, int distance, int calories, int goalType, int goalValue, List<Integer> hrList) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.rawStartTime = rawStartTime;
        this.validTime = validTime;
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
        this.goalType = goalType;
        this.goalValue = goalValue;
        this.hrList = hrList;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getRawStartTime() {
        return rawStartTime;
    }

    public int getValidTime() {
        return validTime;
    }

    public int getSteps() {
        return steps;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }

    public int getGoalType() {
        return goalType;
    }

    public int getGoalValue() {
        return goalValue;
    }

    public List<Integer> getHrList() {
        return hrList;
    }
}
