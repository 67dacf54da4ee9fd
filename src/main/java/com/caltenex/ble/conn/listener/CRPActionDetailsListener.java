/*
 * A single method; each call carries one CRPActionDetailsInfo.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPActionDetailsInfo;

/**
 * Action details of a day.
 */
public interface CRPActionDetailsListener {
    void onActionDetails(CRPActionDetailsInfo actionDetailsInfo);
}
