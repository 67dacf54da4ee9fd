/*
 * The supported and the enabled features both arrive as lists of CRPDisplayFeature. The auto-lock
 * time and the brightness arrive as raw bytes with no unit conversion.
 */
package com.caltenex.ble.conn.listener;

import com.caltenex.ble.conn.type.CRPDisplayFeature;

import java.util.List;

/**
 * Display features, auto-lock time and brightness.
 */
public interface CRPDisplayListener {
    void onSupportDisplayFeature(List<CRPDisplayFeature> featureList);

    void onDisplayFeature(List<CRPDisplayFeature> featureList);

    void onAutoLock(byte autoLockTime);

    void onBrightness(byte brightness);
}
