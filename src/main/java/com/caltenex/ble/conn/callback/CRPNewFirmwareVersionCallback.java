/*
 * onNewVersion carries the details of a newer firmware; onLatestVersion carries no data.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.bean.CRPFirmwareVersionInfo;

/**
 * The answer of a firmware update check.
 */
public interface CRPNewFirmwareVersionCallback {
    void onNewVersion(CRPFirmwareVersionInfo newFirmwareInfo);

    void onLatestVersion();
}
