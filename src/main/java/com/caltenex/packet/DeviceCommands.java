/*
 * Builds the frames for reading device facts, changing settings, power actions and sensor
 * calibration. Every method is one call into Frame.build: queries send only type and feature,
 * settings add their values, and sendDeviceInfo lays out two length-prefixed UTF-8 strings.
 * Several pairs share ids (2/39, 5/0, 6/14) and differ only in their payload, which is how the
 * ring tells a read from a write.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.bean.CRPSettingInfo;
import com.caltenex.ble.conn.type.CRPRFPower;

/**
 * Device information, settings, power and calibration commands.
 * Layout of each frame: see Frame.
 */
public final class DeviceCommands {

    private DeviceCommands() {
    }

    /** 4/5 []: clear the device information the app sent. */
    public static byte[] clearDeviceInfo() {
        return Frame.build(4, 5);
    }

    /** 4/0 []: the bootloader state. */
    public static byte[] queryBootLoaderState() {
        return Frame.build(4, 0);
    }

    /** 5/2 []: module name and software version. */
    public static byte[] queryDeviceInfo() {
        return Frame.build(5, 2);
    }

    /** 3/4 []: the firmware hash (UTF-8 reply). */
    public static byte[] queryFirmwareHash() {
        return Frame.build(3, 4);
    }

    /** 3/3 []: the firmware version (UTF-8 reply). */
    public static byte[] queryFirmwareVersion() {
        return Frame.build(3, 3);
    }

    /** 6/6 []: the hardware self-check results. */
    public static byte[] queryHardwareCheckResult() {
        return Frame.build(6, 6);
    }

    /** 2/24 []: whether a measurement is running. */
    public static byte[] queryMeasureState() {
        return Frame.build(2, 24);
    }

    /** 4/4 []: the upgrade state. */
    public static byte[] queryOtaState() {
        return Frame.build(4, 4);
    }

    /** 2/39 []: the radio power level. */
    public static byte[] queryRFPower() {
        return Frame.build(2, 39);
    }

    /** 3/6 []: battery level and minutes left. */
    public static byte[] queryRealTimeBattery() {
        return Frame.build(3, 6);
    }

    /** 6/13 []: the SAR calibration state. */
    public static byte[] querySARCalibrationState() {
        return Frame.build(6, 13);
    }

    /** 6/14 [1]: the light-leakage calibration state. */
    public static byte[] queryCalibrationState() {
        // This shares 6/14 with startLightLeakageCalibration. The selector byte 1 makes it a state
        // query, where 0 would start the calibration.
        return Frame.build(6, 14, (byte) 1);
    }

    /** 5/0 []: the settings block. */
    public static byte[] querySettingInfo() {
        return Frame.build(5, 0);
    }

    /** 6/5 []: which hardware self-checks the ring offers. */
    public static byte[] querySupportHardwareCheck() {
        return Frame.build(6, 5);
    }

    /** 3/5 []: forget the phone. */
    public static byte[] removeBond() {
        return Frame.build(3, 5);
    }

    /** 3/0 []: factory reset. */
    public static byte[] reset() {
        return Frame.build(3, 0);
    }

    /** 3/1 []: restart. */
    public static byte[] restart() {
        return Frame.build(3, 1);
    }

    /** 5/1 []: tell the ring it is bound to this phone. */
    public static byte[] sendBindingReminder() {
        return Frame.build(5, 1);
    }

    /** 5/3 [vLen, version UTF-8, hLen, hash UTF-8]: the firmware the app holds. */
    public static byte[] sendDeviceInfo(String version, String hash) {
        // Both strings are encoded first, so the length bytes hold their byte counts and not their
        // character counts. "1.2" is 3 bytes, and a two-byte character counts as 2.
        byte[] versionBytes = Frame.utf8(version);
        byte[] hashBytes = Frame.utf8(hash);
        // Each length is a single byte cast from an int, so each string must fit in 255 bytes. The
        // order is length, version, length, hash, so the ring finds the hash only by reading the
        // version's length first.
        return Frame.build(5, 3, Frame.concat(new byte[]{(byte) versionBytes.length}, versionBytes,
                new byte[]{(byte) hashBytes.length}, hashBytes));
    }

    /** 2/39 [level]: set the radio power level. */
    public static byte[] sendRFPower(CRPRFPower power) {
        // The level byte comes from CRPRFPower.getValue, and queryRFPower reads it back on the
        // same 2/39 with no payload.
        return Frame.build(2, 39, power.getValue());
    }

    /** 5/0 [settings block]: write the settings block as read. */
    public static byte[] sendSettingInfo(CRPSettingInfo settingInfo) {
        // The read and the write share 5/0 and differ only in whether a payload follows, so an
        // empty settings array would produce the same bytes as querySettingInfo.
        return Frame.build(5, 0, settingInfo.getSettings());
    }

    /** 3/2 []: power off. */
    public static byte[] shutDown() {
        return Frame.build(3, 2);
    }

    /** 6/14 [0]: start the light-leakage calibration. */
    public static byte[] startLightLeakageCalibration() {
        return Frame.build(6, 14, (byte) 0);
    }

    /** 6/12 []: start the SAR calibration. */
    public static byte[] startSARCalibration() {
        return Frame.build(6, 12);
    }
}
