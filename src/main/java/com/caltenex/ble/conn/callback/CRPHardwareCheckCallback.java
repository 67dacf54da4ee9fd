/*
 * Both maps use the check index as key, so a result can be matched with its support entry by
 * index.
 */
package com.caltenex.ble.conn.callback;

import java.util.Map;

/**
 * Hardware self-check: which checks the ring supports and their results, by index.
 */
public interface CRPHardwareCheckCallback {
    void onHardwareCheckResult(Map<Integer, Boolean> result);

    void onSupportHardwareCheck(Map<Integer, Boolean> support);
}
