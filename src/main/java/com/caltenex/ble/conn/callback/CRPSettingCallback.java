/*
 * All settings arrive together in one CRPSettingInfo per call.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.bean.CRPSettingInfo;

/**
 * The ring's settings.
 */
public interface CRPSettingCallback {
    void onSetting(CRPSettingInfo settingInfo);
}
