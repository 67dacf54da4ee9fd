/*
 * Holds one day's step totals in three final ints. The constructor sets them once and the getters
 * return them unchanged; toString joins them for logging.
 */
package com.caltenex.ble.conn.bean;

/**
 * Steps, distance (m) and calories (kcal) of a day, from the FDD1 characteristic or frame 2/13.
 */
public class CRPStepsInfo {
    private final int steps;
    private final int distance;
    private final int calories;

    /**
     * No range check is made, so zero or negative counts are kept exactly as given.
     */
    public CRPStepsInfo(int steps, int distance, int calories) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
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

    @Override
    public String toString() {
        return "CRPStepsInfo{steps=" + steps
                + ", distance=" + distance
                + ", calories=" + calories
                + "}";
    }
}
