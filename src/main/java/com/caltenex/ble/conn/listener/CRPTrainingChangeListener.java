/*
 * All workout reports share this one listener. States are CRPTrainingState values, and histories
 * arrive as lists of beans, or of longs for daily training.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.conn.type.CRPTrainingState;

import java.util.List;

/**
 * Workouts: supported types, state, goals and records.
 */
public interface CRPTrainingChangeListener {
    void onSupportTrainingList(List<Integer> trainingList);

    /**
     * There are two overloads: this one carries only the state, while the next also names the
     * workout type.
     */
    void onTrainingState(CRPTrainingState state);

    /**
     * CRPTrainingState.getInstance answers null for an unknown byte, so the state here can be
     * null.
     */
    void onTrainingState(int type, CRPTrainingState state);

    void onGoalsReached(CRPGoalsType goalsType);

    void onHistoryTrainingChange(List<CRPHistoryTrainingInfo> trainingList);

    void onTrainingChange(CRPTrainingInfo trainingInfo);

    /**
     * Daily training history arrives as bare longs, not as beans.
     */
    void onHistoryDailyTrainingChange(List<Long> trainingList);

    void onDailyTrainingChange(CRPDailyTrainingInfo dailyTrainingInfo);
}
