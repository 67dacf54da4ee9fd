/*
 * The type is a CRPRemoteControlType, whose getInstance answers null for an unknown byte.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.type.CRPRemoteControlType;

/**
 * A remote-control key: which report, pressed or not, and the control type.
 */
public interface CRPRemoteControlDetailsListener {
    void onRemoteControlDetails(int index, boolean press, CRPRemoteControlType remoteControlType);
}
