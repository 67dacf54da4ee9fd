/*
 * History arrives either per day, paired with a CRPHistoryDay, or as a list of sleep times. Each
 * of the other methods carries one bean or one flag.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPHistorySleepTimeInfo;
import com.caltenex.ble.conn.bean.CRPSleepChronotypeInfo;
import com.caltenex.ble.conn.bean.CRPSleepDetailsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.List;

/**
 * Sleep records.
 */
public interface CRPSleepChangeListener {
    /**
     * CRPHistoryDay.getInstance turns an unlisted day byte into TODAY, so an unlisted day shows up
     * here as TODAY.
     */
    void onHistorySleepChange(CRPHistoryDay historyDay, CRPSleepInfo sleepInfo);

    void onHistorySleepListChange(List<CRPHistorySleepTimeInfo> sleepTimeList);

    void onSleepInfo(CRPSleepInfo sleepInfo);

    void onSleepDetails(CRPSleepDetailsInfo sleepDetailsInfo);

    void onSleepChronotype(CRPSleepChronotypeInfo sleepChronotypeInfo);

    void onSleepEnd(boolean isSleeping);
}
