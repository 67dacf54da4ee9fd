/*
 * Daily goals and training-day goals arrive as separate beans, while an achieved goal is reported
 * only by its kind.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPDailyGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingDayGoalsInfo;
import com.caltenex.ble.conn.type.CRPGoalsType;

/**
 * Daily and training-day goals, and a goal achieved.
 */
public interface CRPGoalsListener {
    void onDailyGoals(CRPDailyGoalsInfo dailyGoalsInfo);

    void onTrainingDayGoals(CRPTrainingDayGoalsInfo trainingDayGoalsInfo);

    /**
     * The kind is a CRPGoalsType, whose getInstance answers null for any byte it does not list.
     */
    void onGoalsAchieved(CRPGoalsType goalsType);
}
