/*
 * The current value arrives as a float, while a whole day arrives as a CRPPhysicalStrengthInfo.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPPhysicalStrengthInfo;

/**
 * Physical strength, now and over a day.
 */
public interface CRPPhysicalStrengthListener {
    void onCurrentPhysicalStrength(float physicalStrength);

    void onFullDayPhysicalStrength(CRPPhysicalStrengthInfo physicalStrengthInfo);
}
