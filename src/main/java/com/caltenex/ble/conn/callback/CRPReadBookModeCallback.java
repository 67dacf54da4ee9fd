/*
 * The mode is a CRPReadBookMode, whose getInstance answers null for an unknown byte.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPReadBookMode;

/**
 * The ring's read-book mode.
 */
public interface CRPReadBookModeCallback {
    void onReadBookMode(CRPReadBookMode readBookMode);
}
