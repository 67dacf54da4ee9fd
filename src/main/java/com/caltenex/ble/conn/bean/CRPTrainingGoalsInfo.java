/*
 * Pairs a goal kind with its numeric target, both final and returned unchanged by the getters.
 */
package com.caltenex.ble.conn.bean;

import com.caltenex.ble.conn.type.CRPGoalsType;

/**
 * The goal sent with a workout: its kind and value.
 */
public class CRPTrainingGoalsInfo {
    private final CRPGoalsType goalsType;
    /**
     * The unit depends on goalsType, and no check ties the value to that kind.
     */
    private final int goalValue;

    public CRPTrainingGoalsInfo(CRPGoalsType goalsType, int goalValue) {
        this.goalsType = goalsType;
        this.goalValue = goalValue;
    }

    public CRPGoalsType getGoalsType() {
        return goalsType;
    }

    public int getGoalValue() {
        return goalValue;
    }
}
