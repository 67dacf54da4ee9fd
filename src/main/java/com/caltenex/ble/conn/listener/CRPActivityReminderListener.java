/*
 * The two events are separate: onActivityReminderDetails carries the settings, while
 * onActivityReminder carries no data and only signals the reminder.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;

/**
 * The activity reminder: its settings, and a reminder going off.
 */
public interface CRPActivityReminderListener {
    void onActivityReminderDetails(CRPActivityReminderInfo activityReminderInfo);

    void onActivityReminder();
}
