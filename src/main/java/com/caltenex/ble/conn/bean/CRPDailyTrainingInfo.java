/*
 * Immutable session with each time held twice, as epoch ms and as the ring's raw local ms. The
 * constructor converts nothing, so keeping each pair in step is up to the caller. Length is
 * endDate minus startDate: 1,800,000 ms is 30 minutes. Steps and calories are kept as given, and
 * there is no toString.
 */
package com.caltenex.ble.conn.bean;

/**
 * One day-long activity session (frame 7/9): its type, start and end (epoch ms; the raw values
 * are the ring's local time in ms), steps and calories (kcal).
 */
public class CRPDailyTrainingInfo {
    private final int type;
    private final long startDate;
    private final long endDate;
    private final long rawStartDate;
    private final long rawEndDate;
    private final int steps;
    private final int calories;

    public CRPDailyTrainingInfo(int type, long startDate, long endDate, long rawStartDate, long rawEndDate, int steps, int calories) {
        this.type = type;
        this.startDate = startDate;
        this.endDate = endDate;
        this.rawStartDate = rawStartDate;
        this.rawEndDate = rawEndDate;
        this.steps = steps;
        this.calories = calories;
    }

    public int getType() {
        return type;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getRawStartDate() {
        return rawStartDate;
    }

    public long getRawEndDate() {
        return rawEndDate;
    }

    public int getSteps() {
        return steps;
    }

    public int getCalories() {
        return calories;
    }
}
