/*
 * Four independent reports: support with a power level, whether a key is stored, the EUID string,
 * and the result of a key write.
 */
package com.caltenex.ble.conn.listener;

/**
 * GoMore support, key and EUID.
 */
public interface CRPGomoreListener {
    void onSupportGomore(boolean isSupport, int powerLevel);

    void onSavedKey(boolean isSavedKey);

    void onEUID(String euid);

    void onWriteKeyResult(boolean isSuccess);
}
