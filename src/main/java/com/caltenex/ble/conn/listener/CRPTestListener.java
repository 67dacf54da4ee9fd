/*
 * Supported tests and results arrive as beans, while the not-worn and sleep data arrive as raw
 * byte arrays for the caller to parse.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.bean.CRPSupportTestInfo;
import com.caltenex.ble.conn.bean.CRPTestResultInfo;

/**
 * Factory tests: supported tests, results, raw not-worn and sleep frames.
 */
public interface CRPTestListener {
    void onSupportTestList(CRPSupportTestInfo supportTestInfo);

    void onTestResult(CRPTestResultInfo testResultInfo);

    void onNotWearData(byte[] data);

    void onSleepData(byte[] data);
}
