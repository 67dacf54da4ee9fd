/*
 * The current totals and the history share the CRPStepsInfo bean; the details arrive in a separate
 * bean.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPStepsDetailsInfo;
import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

/**
 * Current steps and the step history.
 */
public interface CRPStepsChangeListener {
    void onCurrentSteps(CRPStepsInfo stepsInfo);

    /**
     * CRPHistoryDay.getInstance turns an unlisted day byte into TODAY, so this history can be
     * filed under today.
     */
    void onHistorySteps(CRPHistoryDay historyDay, CRPStepsInfo stepsInfo);

    void onHistoryStepsDetails(CRPStepsDetailsInfo stepsDetailsInfo);
}
