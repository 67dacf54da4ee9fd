/*
 * Immutable set of four goals, read through getters and printed by toString. The constructor
 * checks nothing, so zero or negative goals are kept as given. Distance is in metres, so a 5 km
 * goal is stored as 5000.
 */
package com.caltenex.ble.conn.bean;

/**
 * The daily goals (frame 2/2): steps, calories (kcal), minutes of training and distance (m).
 */
public class CRPDailyGoalsInfo {
    private final int steps;
    private final int calories;
    private final int trainingMinutes;
    private final int distance;

    public CRPDailyGoalsInfo(int steps, int calories, int trainingMinutes, int distance) {
        this.steps = steps;
        this.calories = calories;
        this.trainingMinutes = trainingMinutes;
        this.distance = distance;
    }

    public int getSteps() {
        return steps;
    }

    public int getCalories() {
        return calories;
    }

    public int getTrainingMinutes() {
        return trainingMinutes;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "CRPDailyGoalsInfo{steps=" + steps
                + ", calories=" + calories
                + ", trainingMinutes=" + trainingMinutes
                + ", distance=" + distance
                + "}";
    }
}
