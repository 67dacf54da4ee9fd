/*
 * Reassembles notifications from a wearable's GATT characteristics and routes them to the listener
 * and callback objects registered through the setters. handleCharacteristic picks out three
 * characteristics by UUID substring and sends them straight to step, heart-rate and battery
 * handling. Every other notification goes through appendPacket, which gathers fragments into
 * packetBuffer until the length announced in the first fragment is reached. dispatchBuffer then
 * reads a type byte and a feature byte from the finished buffer, cuts off the six header bytes and
 * hands the payload to a handler, which decodes it, mostly with a parser class, and calls the
 * matching listener method. The reassembly fields and sleepStateSeen persist across calls, so
 * fragments must arrive in order, and a null listener means its events are dropped.
 */
package com.caltenex.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import com.caltenex.ble.conn.bean.CRPActionDetailsInfo;
import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;
import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo;
import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;
import com.caltenex.ble.conn.bean.CRPPhysicalStrengthInfo;
import com.caltenex.ble.conn.bean.CRPSettingInfo;
import com.caltenex.ble.conn.bean.CRPStepsDetailsInfo;
import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.bean.CRPSupportTestInfo;
import com.caltenex.ble.conn.bean.CRPTestResultInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.bean.CRPVoltageInfo;
import com.caltenex.ble.conn.callback.CRPActivationStateCallback;
import com.caltenex.ble.conn.callback.CRPAlarmCallback;
import com.caltenex.ble.conn.callback.CRPCalibrationCallback;
import com.caltenex.ble.conn.callback.CRPCalibrationStateCallback;
import com.caltenex.ble.conn.callback.CRPDeviceInfoCallback;
import com.caltenex.ble.conn.callback.CRPFirmwareHashCallback;
import com.caltenex.ble.conn.callback.CRPFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPGomoreLogCallback;
import com.caltenex.ble.conn.callback.CRPGomoreVersionCallback;
import com.caltenex.ble.conn.callback.CRPHardwareCheckCallback;
import com.caltenex.ble.conn.callback.CRPHeartRateAlertCallback;
import com.caltenex.ble.conn.callback.CRPMeasureStateCallback;
import com.caltenex.ble.conn.callback.CRPMessageCallback;
import com.caltenex.ble.conn.callback.CRPRFPowerCallback;
import com.caltenex.ble.conn.callback.CRPReadBookModeCallback;
import com.caltenex.ble.conn.callback.CRPRestartCountCallback;
import com.caltenex.ble.conn.callback.CRPSendCmdCountCallback;
import com.caltenex.ble.conn.callback.CRPSettingCallback;
import com.caltenex.ble.conn.callback.CRPSosStateCallback;
import com.caltenex.ble.conn.callback.CRPVibrationLevelCallback;
import com.caltenex.ble.conn.listener.CRPActionDetailsListener;
import com.caltenex.ble.conn.listener.CRPActivityReminderListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPBloodPressureChangeListener;
import com.caltenex.ble.conn.listener.CRPDeviceVoltageListener;
import com.caltenex.ble.conn.listener.CRPDisplayListener;
import com.caltenex.ble.conn.listener.CRPGoalsListener;
import com.caltenex.ble.conn.listener.CRPGomoreListener;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.listener.CRPHrvChangeListener;
import com.caltenex.ble.conn.listener.CRPPhysicalStrengthListener;
import com.caltenex.ble.conn.listener.CRPRemoteControlDetailsListener;
import com.caltenex.ble.conn.listener.CRPShutterListener;
import com.caltenex.ble.conn.listener.CRPSleepChangeListener;
import com.caltenex.ble.conn.listener.CRPSleepStateListener;
import com.caltenex.ble.conn.listener.CRPStepsChangeListener;
import com.caltenex.ble.conn.listener.CRPStressChangeListener;
import com.caltenex.ble.conn.listener.CRPTempChangeListener;
import com.caltenex.ble.conn.listener.CRPTestListener;
import com.caltenex.ble.conn.listener.CRPThresholdChangeListener;
import com.caltenex.ble.conn.listener.CRPTrainingChangeListener;
import com.caltenex.ble.conn.listener.CRPUserIdBoundListener;
import com.caltenex.ble.conn.listener.CRPWearStateChangeListener;
import com.caltenex.ble.conn.type.CRPActivationState;
import com.caltenex.ble.conn.type.CRPBloodOxygenType;
import com.caltenex.ble.conn.type.CRPDisplayFeature;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPRFPower;
import com.caltenex.ble.conn.type.CRPReadBookMode;
import com.caltenex.ble.conn.type.CRPRemoteControlType;
import com.caltenex.ble.conn.type.CRPTempType;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.ble.conn.type.CRPVibrationLevel;
import com.caltenex.ble.util.BleLog;
import com.caltenex.command.TimeCommands;
import com.caltenex.parser.ActionDetailsParser;
import com.caltenex.parser.ActivityReminderParser;
import com.caltenex.parser.AlarmParser;
import com.caltenex.parser.BloodOxygenParser;
import com.caltenex.parser.GoalsParser;
import com.caltenex.parser.HeartRateParser;
import com.caltenex.parser.HrvParser;
import com.caltenex.parser.PhysicalStrengthParser;
import com.caltenex.parser.SettingParser;
import com.caltenex.parser.SleepParser;
import com.caltenex.parser.StepsParser;
import com.caltenex.parser.StressParser;
import com.caltenex.parser.TempParser;
import com.caltenex.parser.TestResultParser;
import com.caltenex.parser.ThresholdParser;
import com.caltenex.parser.TrainingParser;
import com.caltenex.parser.VoltageParser;
import com.caltenex.bootloader.BootLoaderCallbacks;
import com.caltenex.constant.GattConstants;
import com.caltenex.battery.BatteryListenerRegistry;
import com.caltenex.transfer.BlePacket;
import com.caltenex.transfer.PacketQueue;
import com.caltenex.transfer.SequenceManager;
import com.caltenex.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：分包解包回调
 */
public class PacketDispatcher extends BaseCharacteristicHandler {

    /**
     * Minimum size a fragment must have to be accepted as a packet start, enough for the two
     * marker bytes and the two length bytes read at offsets 2 and 3.
     */
    private static final int SHORT_HEADER_LENGTH = 4;

    private static final int LONG_HEADER_LENGTH = 5;

    /**
     * True between packets. While it is set, appendPacket accepts only a fragment that starts with
     * the marker bytes and rejects anything else. It starts true, so the first notification after
     * construction must be a packet start. It is cleared when a header arrives and set again once
     * receivedLength reaches packetLength.
     */
    private boolean packetEnded = true;
    /**
     * Total byte count of the packet being assembled, header included, because the first fragment
     * is copied into packetBuffer from index 0. It comes from header bytes 2 and 3 through
     * combineBytes, so only one bit of byte 2 contributes.
     */
    private int packetLength = 0;
    /**
     * Number of bytes already copied into packetBuffer. It is also the write offset for the next
     * fragment, and it never exceeds packetLength because each copy is clipped to the space left.
     */
    private int receivedLength = 0;
    /**
     * Holds the packet being assembled and, after dispatch, the last complete packet. It is not
     * cleared after dispatchBuffer runs, which is why the test and sleep branches of
     * dispatchBuffer can pass the whole raw packet, header included, to their listeners. A new
     * array replaces it at the next header.
     */
    private byte[] packetBuffer = null;
    /**
     * One instance of each of these parsers is created with the dispatcher and reused for every
     * packet; other parsers are called through static methods instead.
     */
    private final HeartRateParser heartRateParser = new HeartRateParser();
    private final HrvParser hrvParser = new HrvParser();
    private final BloodOxygenParser bloodOxygenParser = new BloodOxygenParser();
    private final ActionDetailsParser actionDetailsParser = new ActionDetailsParser();
    private final TempParser tempParser = new TempParser();
    private final StressParser stressParser = new StressParser();
    /**
     * Set the first time handleSleepState sees a two-byte payload and never reset afterwards. From
     * then on, one-byte sleep payloads no longer map their byte to a state and report 0 instead.
     */
    private boolean sleepStateSeen = false;

    /**
     * Every listener and callback below stays null until its setter is called. Each handler checks
     * its target for null and drops the decoded data when nothing is registered, so events that
     * arrive before registration are lost rather than queued.
     */
    private CRPStepsChangeListener stepsChangeListener;
    private CRPActivationStateCallback activationStateCallback;
    private CRPHeartRateAlertCallback heartRateAlertCallback;
    private CRPSleepChangeListener sleepChangeListener;
    private CRPActivityReminderListener activityReminderListener;
    private CRPAlarmCallback alarmCallback;
    private CRPHeartRateChangeListener heartRateChangeListener;
    private CRPBloodOxygenChangeListener bloodOxygenChangeListener;
    private CRPHrvChangeListener hrvChangeListener;
    private CRPTrainingChangeListener trainingChangeListener;
    private CRPActionDetailsListener actionDetailsListener;
    private CRPGoalsListener goalsListener;
    private CRPMeasureStateCallback measureStateCallback;
    private CRPTempChangeListener tempChangeListener;
    private CRPMessageCallback messageCallback;
    private CRPTestListener testListener;
    private CRPFirmwareVersionCallback firmwareVersionCallback;
    private CRPSleepStateListener sleepStateListener;
    private CRPWearStateChangeListener wearStateChangeListener;
    private CRPFirmwareHashCallback firmwareHashCallback;
    private CRPDisplayListener displayListener;
    private CRPUserIdBoundListener userIdBoundListener;
    private CRPVibrationLevelCallback vibrationLevelCallback;
    private CRPReadBookModeCallback readBookModeCallback;
    private CRPShutterListener shutterListener;
    private CRPRFPowerCallback rfPowerCallback;
    private CRPStressChangeListener stressChangeListener;
    private CRPRestartCountCallback restartCountCallback;
    private CRPSendCmdCountCallback sendCmdCountCallback;
    private CRPPhysicalStrengthListener physicalStrengthListener;
    private CRPDeviceInfoCallback deviceInfoCallback;
    private CRPGomoreListener gomoreListener;
    private CRPDeviceVoltageListener deviceVoltageListener;
    private CRPSosStateCallback sosStateCallback;
    private CRPGomoreLogCallback gomoreLogCallback;
    private CRPCalibrationCallback calibrationCallback;
    private CRPCalibrationStateCallback calibrationStateCallback;
    private CRPHardwareCheckCallback hardwareCheckCallback;
    private CRPBloodPressureChangeListener bloodPressureChangeListener;
    private CRPRemoteControlDetailsListener remoteControlDetailsListener;
    private CRPSettingCallback settingCallback;
    private CRPThresholdChangeListener thresholdChangeListener;
    private CRPGomoreVersionCallback gomoreVersionCallback;

    /**
     * Byte 0 of the payload selects the history day through CRPHistoryDay.getInstance, while
     * StepsParser receives the whole payload, day byte included, to build the step record. An
     * empty payload is ignored before any index is read.
     */
    private void handleHistorySteps(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        CRPHistoryDay historyDay = CRPHistoryDay.getInstance(value[0]);

        if (stepsChangeListener != null) {
            stepsChangeListener.onHistorySteps(historyDay, StepsParser.parseHistorySteps(value));
        }
    }

    /**
     * The listener check comes before parsing, so no work is done when nothing is registered. A
     * null result from StepsParser.parseStepsDetails means the payload gave no usable record, and
     * nothing is reported.
     */
    private void handleHistoryStepsDetails(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (stepsChangeListener == null) {
            return;
        }

        CRPStepsDetailsInfo stepsDetailsInfo = StepsParser.parseStepsDetails(value);
        if (stepsDetailsInfo != null) {
            stepsChangeListener.onHistoryStepsDetails(stepsDetailsInfo);
        }
    }

    /**
     * Parses first and only then checks the listener, so the stress parser runs even with no
     * listener registered. A null list or a missing listener means nothing is delivered. There is
     * no empty check here, so an empty payload is left to parseHistoryStress.
     */
    private void handleHistoryStress(byte[] value) {
        List<CRPHistoryStressInfo> stressInfoList = stressParser.parseHistoryStress(value);
        if (stressInfoList != null && stressChangeListener != null) {
            stressChangeListener.onHistoryStressChange(stressInfoList);
        }
    }

    /**
     * Same guard order as the other timing and history handlers: an empty payload, then a missing
     * listener, then a null parse result each end the call without notifying.
     */
    private void handleHistoryTemp(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (tempChangeListener == null) {
            return;
        }

        CRPHistoryTempInfo historyTempInfo = tempParser.parseHistoryTemp(value);
        if (historyTempInfo != null) {
            tempChangeListener.onHistoryTempChange(historyTempInfo);
        }
    }

    /**
     * Timed blood oxygen records go through the shared bloodOxygenParser instance, whereas live
     * readings in dispatchBuffer use the static BloodOxygenParser.parseBloodOxygen.
     */
    private void handleTimingBloodOxygen(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (bloodOxygenChangeListener == null) {
            return;
        }

        CRPTimingBloodOxygenInfo bloodOxygenInfo = bloodOxygenParser.parseTimingBloodOxygen(value);
        if (bloodOxygenInfo != null) {
            bloodOxygenChangeListener.onTimingBloodOxygen(bloodOxygenInfo);
        }
    }

    /**
     * Timed heart-rate records. The payload reaches heartRateParser whole, and a null result
     * suppresses the callback.
     */
    private void handleTimingHeartRate(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (heartRateChangeListener == null) {
            return;
        }

        CRPHeartRateInfo heartRateInfo = heartRateParser.parseTimingHeartRate(value);
        if (heartRateInfo != null) {
            heartRateChangeListener.onTimingHeartRate(heartRateInfo);
        }
    }

    /**
     * Timed HRV records, handled like the timed heart-rate ones: an empty payload or a null parse
     * result means no callback.
     */
    private void handleTimingHrv(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (hrvChangeListener == null) {
            return;
        }

        CRPTimingHrvInfo hrvInfo = hrvParser.parseTimingHrv(value);
        if (hrvInfo != null) {
            hrvChangeListener.onTimingHrv(hrvInfo);
        }
    }

    /**
     * Checks the listener before the payload, the reverse of the neighbouring handlers. The
     * outcome is the same, since either failing check ends the call silently.
     */
    private void handleTimingStress(byte[] value) {
        if (stressChangeListener == null) {
            return;
        }

        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        CRPTimingStressInfo stressInfo = stressParser.parseTimingStress(value);
        if (stressInfo != null) {
            stressChangeListener.onTimingStress(stressInfo);
        }
    }

    /**
     * Byte 0 of the payload is a sub-type that decides which TrainingParser method reads the rest;
     * the parsers receive the whole payload, sub-type included. Sub-type 1 yields the training
     * history, and 5 yields a single training record that is delivered only when non-null. Any
     * other sub-type produces no listener call.
     */
    private void handleTraining(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (trainingChangeListener == null) {
            return;
        }

        byte subType = value[0];
        switch (subType) {
            case 1:
                trainingChangeListener.onHistoryTrainingChange(TrainingParser.parseHistoryTraining(value));
                break;
            case 5:
                CRPTrainingInfo trainingInfo = TrainingParser.parseTrainingInfo(value);
                if (trainingInfo != null) {
                    trainingChangeListener.onTrainingChange(trainingInfo);
                }
                break;
            case 3:
                TrainingParser.parseTrainingSegment(value);
                break;
            default:
                break;
        }
    }

    /**
     * Voltage history. A null result from VoltageParser.parseVoltage means deviceVoltageListener
     * is not called.
     */
    private void handleHistoryVoltage(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (deviceVoltageListener == null) {
            return;
        }

        CRPVoltageInfo voltageInfo = VoltageParser.parseVoltage(value);
        if (voltageInfo != null) {
            deviceVoltageListener.onHistoryVoltage(voltageInfo);
        }
    }

    /**
     * Forwards the raw first payload byte as the measuring state; any further bytes are ignored.
     */
    private void handleMeasuring(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (measureStateCallback != null) {
            measureStateCallback.onMeasuring(value[0]);
        }
    }

    /**
     * Hands the whole payload to the message callback unparsed, so the callback decides how the
     * list bytes are read.
     */
    private void handleSupportMessageList(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (messageCallback != null) {
            messageCallback.onSupportMessageList(value);
        }
    }

    /**
     * Wraps the payload in a BlePacket and passes it to the shared PacketQueue singleton. No
     * listener field is involved, so these packets are forwarded even when no callbacks are
     * registered here.
     */
    private void handleQueuedPacket(byte[] value) {
        BlePacket blePacket = new BlePacket(value);
        PacketQueue.getInstance().receive(blePacket);
    }

    /**
     * Needs at least two bytes. The sequence number is built by passing byte 1 first and byte 0
     * second to ByteUtils.combine, and bytes after the first two are ignored. Shorter payloads are
     * dropped without notice.
     */
    private void handleSequence(byte[] value) {
        if (2 <= value.length) {
            int sequence = ByteUtils.combine(value[1], value[0]);
            SequenceManager.getInstance().onSequence(sequence);
        }
    }

    /**
     * Forwards the first two payload bytes as an event pair to the BootLoaderCallbacks singleton;
     * payloads shorter than two bytes are ignored.
     */
    private void handleBootLoaderEvent(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value) || value.length < 2;
        if (isNotEffective) {
            return;
        }

        BootLoaderCallbacks.getInstance().onEvent(value[0], value[1]);
    }

    /**
     * Maps byte 0 to a CRPReadBookMode constant before calling back; the mapping itself lives in
     * CRPReadBookMode.getInstance.
     */
    private void handleReadBookMode(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (readBookModeCallback != null) {
            readBookModeCallback.onReadBookMode(CRPReadBookMode.getInstance(value[0]));
        }
    }

    /**
     * Reads the rate from byte 1, skipping byte 0, and converts it to the range 0 to 255 with
     * toUnsigned. When the notification has at least four bytes, bytes 2 and 3 are combined into a
     * flag, and the rate is forwarded only if that flag equals 1024. A two- or three-byte
     * notification keeps the default of 1024 and is always forwarded: for example, two bytes with
     * byte 1 equal to 0x48 report 72.
     */
    private void handleHeartRateMeasurement(byte[] value) {
        if (ByteUtils.isEmpty(value) || (value.length < 2)) {
            return;
        }

        int heartRate = ByteUtils.toUnsigned(value[1]);

        int flag = 1024;
        if (4 <= value.length) {
            flag = ByteUtils.combine(value[3], value[2]);
        }

        if (1024 == flag) {
            handleRealtimeHeartRate(heartRate);
        }
    }

    /**
     * Requires two bytes. The count is combined with byte 1 as the first argument and byte 0 as
     * the second, the same argument order used for the sequence number.
     */
    private void handleRestartCount(byte[] value) {
        if (restartCountCallback == null) {
            return;
        }

        boolean isNotEffective = ByteUtils.isEmpty(value)
                || (value.length < 2);
        if (isNotEffective) {
            return;
        }

        int restartCount = ByteUtils.combine(value[1], value[0]);
        restartCountCallback.onRestartCount(restartCount);
    }

    /**
     * Maps byte 0 to a CRPRFPower constant; the lookup only happens when a callback is registered.
     */
    private void handleRfPower(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (rfPowerCallback != null) {
            CRPRFPower rfPower = CRPRFPower.getInstance(value[0]);
            rfPowerCallback.onPower(rfPower);
        }

    }

    /**
     * Expects at least nine bytes: byte 0 is skipped, bytes 1 to 4 give the send count and bytes 5
     * to 8 the response count, each converted by ByteUtils.toInt. The four-byte scratch array can
     * be reused because the second copy overwrites all four bytes before the second conversion.
     */
    private void handleSendCmdCount(byte[] value) {
        if (sendCmdCountCallback == null) {
            return;
        }

        boolean isNotEffective = ByteUtils.isEmpty(value)
                || (value.length < 9);
        if (isNotEffective) {
            return;
        }

        byte[] countBytes = new byte[4];
        System.arraycopy(value, 1, countBytes, 0, 4);
        int sendCount = ByteUtils.toInt(countBytes);
        System.arraycopy(value, 5, countBytes, 0, 4);
        int responseCount = ByteUtils.toInt(countBytes);
        sendCmdCountCallback.onSendCmdCount(sendCount, responseCount);
    }

    /**
     * Reports true when byte 0 is zero. handleSendDeviceInfo calls the same onSendDeviceInfoState
     * method but treats a positive byte as true, so the two feature codes read their byte with
     * opposite senses for the same callback.
     */
    private void handleDeviceInfoState(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (deviceInfoCallback != null) {
            deviceInfoCallback.onSendDeviceInfoState(value[0] == 0x00);
        }
    }

    /**
     * No empty check is done here; SettingParser.parseSetting receives the payload as it is, and a
     * null result suppresses the callback.
     */
    private void handleSettingInfo(byte[] value) {
        if (settingCallback == null) {
            return;
        }

        CRPSettingInfo settingInfo = SettingParser.parseSetting(value);
        if (settingInfo != null) {
            settingCallback.onSetting(settingInfo);
        }
    }

    /**
     * Byte 0 is compared as a signed Java byte, so only 0x01 to 0x7F mean true; 0x00 and 0x80 to
     * 0xFF mean false.
     */
    private void handleShutterState(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (shutterListener != null) {
            shutterListener.onShutterState(value[0] > 0);
        }
    }

    /**
     * Byte 0 is translated by CRPBloodOxygenType.getInstance into the supported measurement type
     * reported to the listener.
     */
    private void handleBloodOxygenType(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (bloodOxygenChangeListener != null) {
            CRPBloodOxygenType bloodOxygenType = CRPBloodOxygenType.getInstance(value[0]);
            bloodOxygenChangeListener.onSupportBloodOxygenType(bloodOxygenType);
        }
    }

    /**
     * Reached from two places in dispatchBuffer: type 2 feature 48 and type 7 feature 10. A
     * one-byte payload sends 1 if its byte is positive as a signed byte and 0 otherwise, but only
     * until a two-byte payload has been seen. A two-byte payload sends byte 1 and sets
     * sleepStateSeen, and every other case sends 0. Trace: [0x05] first gives 1, then [0x00, 0x03]
     * gives 3, then [0x05] again gives 0.
     */
    private void handleSleepState(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (sleepStateListener == null) {
            return;
        }

        byte state = 0;
        if (1 == value.length && !sleepStateSeen) {
            state = (byte) (value[0] > 0 ? 0x01 : 0x00);
        } else if (2 == value.length) {
            sleepStateSeen = true;
            state = value[1];
        }

        sleepStateListener.onSleepStateChange(state);
    }

    /**
     * Only a byte 0 equal to 1 counts as active; every other value, including 2, reports false.
     */
    private void handleSosState(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (sosStateCallback != null) {
            sosStateCallback.onSosState(value[0] == 1);
        }
    }

    /**
     * Keeps only bit 0 of the high byte before combining, so the packet length depends on the low
     * byte plus one extra bit. A high byte of 0x01 and one of 0xFF therefore give the same length.
     */
    private int combineBytes(byte highByte, byte lowByte) {
        byte maskedHighByte = (byte) (highByte & 1);
        return ByteUtils.combine(maskedHighByte, lowByte);
    }

    /**
     * Needs two bytes: byte 0 equal to 1 means pressed and anything else means released, and byte
     * 1 selects the CRPRemoteControlType. The index passed to the listener is 0 for feature 26 and
     * 1 for any other feature, which from dispatchBuffer can only be 40.
     */
    private void handleRemoteControl(byte feature, byte[] data) {
        if (remoteControlDetailsListener == null) {
            return;
        }

        boolean isNotEffective = ByteUtils.isEmpty(data)
                || (2 > data.length);
        if (isNotEffective) {
            return;
        }

        boolean press = data[0] == 0x01;
        CRPRemoteControlType remoteControlType = CRPRemoteControlType.getInstance(data[1]);

        int index = feature != 26 ? 1 : 0;

        remoteControlDetailsListener.onRemoteControlDetails(index ,press, remoteControlType);
    }

    /**
     * Delivers a rate that the heart-rate measurement path has already decoded and filtered.
     */
    private void handleRealtimeHeartRate(int heartRate) {
        if (heartRateChangeListener != null) {
            heartRateChangeListener.onRealtimeHeartRate(heartRate);
        }
    }

    /**
     * Requires five bytes: byte 0 is the activation state, and bytes 1 to 4 are a time in seconds
     * read by ByteUtils.toInt. Because timeSecond is a long, the multiplication by 1000 is done in
     * 64-bit arithmetic, so large second counts do not overflow before
     * TimeCommands.convertTimestamp turns the milliseconds into the value used for the Date. Bytes
     * after the fifth are ignored.
     */
    private void handleActivationState(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value)
                || value.length < 5;
        if (isNotEffective) {
            return;
        }

        if (activationStateCallback == null) {
            return;
        }

        CRPActivationState activationState = CRPActivationState.getInstance(value[0]);
        byte[] secondBytes = new byte[4];
        System.arraycopy(value, 1, secondBytes, 0, 4);
        long timeSecond = ByteUtils.toInt(secondBytes);
        long timestamp = TimeCommands.convertTimestamp(timeSecond * 1000);
        Date date = new Date(timestamp);
        activationStateCallback.onActivationState(activationState, date);
    }

    /**
     * Called directly from handleCharacteristic for its own characteristic, not through
     * reassembly. The raw notification goes to StepsParser without an empty check, and the parsed
     * result is passed straight to the listener.
     */
    private void handleCurrentSteps(byte[] value) {
        if (stepsChangeListener != null) {
            CRPStepsInfo stepsInfo = StepsParser.parseCurrentSteps(value);
            stepsChangeListener.onCurrentSteps(stepsInfo);
        }
    }

    /**
     * Parses before the listener check; delivery needs both a listener and a non-null reminder
     * object.
     */
    private void handleActivityReminderDetails(byte[] value) {
        CRPActivityReminderInfo reminderInfo = ActivityReminderParser.parseActivityReminder(value);
        if (activityReminderListener != null && reminderInfo != null) {
            activityReminderListener.onActivityReminderDetails(reminderInfo);
        }
    }

    /**
     * Byte 0 is skipped and every following byte becomes one CRPDisplayFeature, in order, so a
     * payload of n bytes yields n - 1 entries and a one-byte payload delivers an empty list.
     */
    private void handleSupportDisplayFeatures(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (displayListener != null) {
            List<CRPDisplayFeature> displayFeatureList = new ArrayList<>();
            CRPDisplayFeature displayFeature;
            for (int i = 1; i < value.length; i++) {
                displayFeature = CRPDisplayFeature.getInstance(value[i]);
                displayFeatureList.add(displayFeature);
            }
            displayListener.onSupportDisplayFeature(displayFeatureList);
        }

    }

    /**
     * Carries no payload; the arrival of the packet itself is the reminder event.
     */
    private void handleActivityReminder() {
        if (activityReminderListener != null) {
            activityReminderListener.onActivityReminder();
        }
    }

    /**
     * Whatever AlarmParser.parseAlarmList returns is passed to the callback unchanged.
     */
    private void handleAlarmList(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (alarmCallback == null) {
            return;
        }

        List<CRPAlarmInfo> alarmList = AlarmParser.parseAlarmList(value);
        alarmCallback.onAlarmList(alarmList);
    }

    /**
     * Parses before checking the listener, and a null list is not delivered.
     */
    private void handleSupportTrainingList(byte[] value) {
        List<Integer> trainingList = TrainingParser.parseSupportTrainingList(value);

        if (trainingChangeListener != null && trainingList != null) {
            trainingChangeListener.onSupportTrainingList(trainingList);
        }
    }

    /**
     * Runs only after appendPacket reports a finished packet. A buffer shorter than six bytes has
     * no type and feature bytes and is ignored. Because the payload is copied out, handlers never
     * see header bytes and always receive a non-null array, which is empty when the packet is
     * exactly six bytes long. Branches that pass packetBuffer instead hand over the raw packet
     * with its header. Unknown type or feature values fall through the default branches without
     * any callback.
     */
    private void dispatchBuffer() {

        if (packetBuffer == null || packetBuffer.length < 6) {
            return;
        }

        // the payload follows a 6-byte header whose bytes 4 and 5 hold type and feature
        byte[] value = new byte[packetBuffer.length - 6];
        System.arraycopy(packetBuffer, 6, value, 0, value.length);
        byte type = packetBuffer[4];
        byte feature = packetBuffer[5];
        BleLog.i("type: " + type + ", feature: " + feature);
        // The outer switch groups by type byte and each inner switch by feature byte. Both are
        // signed Java bytes, which is why a feature of 0xFF appears below as case -1.
        switch (type) {
            // Type 1 values are mostly decoded inline: stress and HRV take byte 0 as an unsigned
            // score from 0 to 255, and the heart-rate and blood-oxygen results come from their
            // parsers.
            case 1:
                switch (feature) {
                    case 9:
                        if (heartRateChangeListener != null) {
                            heartRateChangeListener.onHeartRate(heartRateParser.parseHeartRate(value));
                        }
                        break;
                    case 14:
                        if (stressChangeListener != null) {
                            int stressScore = ByteUtils.toUnsigned(value[0]);
                            stressChangeListener.onStressChange(stressScore);
                        }
                        break;
                    case 10:
                        if (hrvChangeListener != null) {
                            int hrvScore = ByteUtils.toUnsigned(value[0]);
                            hrvChangeListener.onHrv(hrvScore);
                        }
                        break;
                    case 11:
                        if (bloodOxygenChangeListener != null) {
                            bloodOxygenChangeListener.onBloodOxygen(BloodOxygenParser.parseBloodOxygen(value));
                        }
                        break;
                    case 12:
                        handleTrainingState(value);
                        break;
                    case 25:
                        // Blood pressure requires two bytes: byte 0 becomes systolic and byte 1
                        // diastolic, each read as unsigned so values up to 255 survive.
                        if (bloodPressureChangeListener != null && value.length >= 2) {
                            int systolic = ByteUtils.toUnsigned(value[0]);
                            int diastolic = ByteUtils.toUnsigned(value[1]);
                            bloodPressureChangeListener.onBloodPressureChange(systolic, diastolic);
                        }
                        break;
                    case 32:
                        if (tempChangeListener != null && value.length >= 2) {
                            // Byte 1 is passed as the first argument and byte 0 as the second, the
                            // reverse of payload order.
                            float temp = tempParser.parseTemp(value[1], value[0]);
                            tempChangeListener.onMeasureComplete(temp);
                        }
                        break;
                    case 40:
                        handleBoundState(value);
                        break;
                    default:
                        break;
                }
                break;
            // Type 2 routes every feature to a named handler. Features 26 and 40 share
            // handleRemoteControl, which uses the feature to build its index.
            case 2:
                switch (feature) {
                    case 12:
                        handleSupportTrainingList(value);
                        break;
                    case 43:
                        handleSupportDisplayFeatures(value);
                        break;
                    case 4:
                        handleActivityReminderDetails(value);
                        break;
                    case 5:
                        handleHeartRateAlert(value);
                        break;
                    case 25:
                        handleHistoryStress(value);
                        break;
                    case 22:
                        handleHistoryTemp(value);
                        break;
                    case 9:
                        handleHistoryHeartRate(value);
                        break;
                    case 10:
                        handleHistoryHrv(value);
                        break;
                    case 11:
                        handleHistoryBloodOxygen(value);
                        break;
                    case 15:
                        handleTimingHeartRate(value);
                        break;
                    case 16:
                        handleTimingHrv(value);
                        break;
                    case 17:
                        handleTimingBloodOxygen(value);
                        break;
                    case 20:
                        handleTraining(value);
                        break;
                    case 21:
                        handleTempTimingState(value);
                        break;
                    case 27:
                        handleHistoryVoltage(value);
                        break;
                    case 24:
                        handleMeasuring(value);
                        break;
                    case 29:
                        handleSupportMessageList(value);
                        break;
                    case 14:
                        handleHistorySleep(value);
                        break;
                    case 23:
                        handleTrainingStateWithDay(value);
                        break;
                    case 44:
                        handleDisplayFeatures(value);
                        break;
                    case 42:
                        handleBrightness(value);
                        break;
                    case 41:
                        handleAutoLock(value);
                        break;
                    case 38:
                        handleShutterState(value);
                        break;
                    case 39:
                        handleRfPower(value);
                        break;
                    case 34:
                        handleReadBookMode(value);
                        break;
                    case 37:
                        handleBloodOxygenType(value);
                        break;
                    case 48:
                        handleSleepState(value);
                        break;
                    case 32:
                        handleSosState(value);
                        break;
                    case 26:
                    case 40:
                        handleRemoteControl(feature, value);
                        break;
                    case 45:
                        handleStressInterval(value);
                        break;
                    case 6:
                        handleHeartRateInterval(value);
                        break;
                    case 7:
                        handleHrvInterval(value);
                        break;
                    case 8:
                        handleBloodOxygenInterval(value);
                        break;
                    case 2:
                        handleDailyGoals(value);
                        break;
                    case 3:
                        handleTrainingDayGoals(value);
                        break;
                    case 19:
                        handleActionDetails(value);
                        break;

                    case 13:
                        handleHistorySteps(value);
                        break;
                    case 18:
                        handleHistoryStepsDetails(value);
                        break;
                    case 47:
                        handleTimingStress(value);
                        break;
                    default:
                        break;
                }
                break;
            // Type 3 covers device status events. Features 23 and 10 ignore the payload entirely
            // and only signal that the packet arrived.
            case 3:
                switch (feature) {
                    case 4:
                        handleFirmwareHash(value);
                        break;
                    case 3:
                        handleFirmwareVersion(value);
                        break;
                    case 23:
                        handleShutter();
                        break;
                    case 7:
                        handleWearState(value);
                        break;
                    case 6:
                        handleBatteryDetails(value);
                        break;
                    case 13:
                        handleRestartCount(value);
                        break;
                    case 9:
                        handleGoalsAchieved(value);
                        break;
                    case 10:
                        handleActivityReminder();
                        break;
                    case 12:
                        handleGoalsReached(value);
                        break;
                    case 27:
                        handleSendCmdCount(value);
                        break;
                    default:
                        break;
                }
                break;
            // Type 4 features go to the transfer and bootloader singletons, except feature 5,
            // which reports device-info state through deviceInfoCallback.
            case 4:
                switch (feature) {
                    case 1:
                        handleQueuedPacket(value);
                        break;
                    case 3:
                        handleSequence(value);
                        break;
                    case 0:
                        handleBootLoaderEvent(value);
                        break;
                    case 4:
                        handleKeyPress(value);
                        break;
                    case 5:
                        handleSendDeviceInfo(value);
                        break;
                    default:
                        break;
                }
                break;
            // Type 5 carries the device info strings, the device-info state byte, the parsed
            // settings and the activation state.
            case 5:
                switch (feature) {
                    case 2:
                        handleDeviceInfo(value);
                        break;
                    case 3:
                        handleDeviceInfoState(value);
                        break;
                    case 0:
                        handleSettingInfo(value);
                        break;
                    case 7:
                        handleActivationState(value);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (feature) {
                    // Each payload byte becomes one map entry keyed by its index, true when the
                    // byte is positive as a signed byte, so 0x80 to 0xFF count as false. For
                    // example, [0x01, 0x00, 0x01] gives {0=true, 1=false, 2=true}. Feature 5
                    // builds the same kind of map for onSupportHardwareCheck.
                    case 6:
                        if (hardwareCheckCallback != null
                                && !ByteUtils.isEmpty(value)) {
                            Map<Integer, Boolean> hardwareResult = new HashMap<>();
                            for (int i = 0; i < value.length; i++) {
                                hardwareResult.put(i, value[i] > 0);
                            }
                            hardwareCheckCallback.onHardwareCheckResult(hardwareResult);
                        }
                        break;
                    case 5:
                        if (hardwareCheckCallback != null
                                && !ByteUtils.isEmpty(value)) {
                            Map<Integer, Boolean> hardwareSupport = new HashMap<>();
                            for (int i = 0; i < value.length; i++) {
                                hardwareSupport.put(i, value[i] > 0);
                            }
                            hardwareCheckCallback.onSupportHardwareCheck(hardwareSupport);
                        }
                        break;
                    // Reports true if any byte differs from 0xFF; an all-0xFF payload reports
                    // false.
                    case 12:
                        if (calibrationCallback != null
                                && !ByteUtils.isEmpty(value)) {
                            boolean result = false;
                            for (int i = 0; i < value.length; i++) {
                                if (value[i] != (byte) 0xFF) {
                                    result = true;
                                }
                            }
                            calibrationCallback.onSARCalibrationSuccess(result);
                        }
                        break;
                    // Only an exactly eight-byte payload is considered, and any other length,
                    // including empty, produces no callback. calibrating is true if any byte is
                    // not 0xFF; the check uses the unsigned value, so the comparison with 0xFF
                    // works without a cast.
                    case 13:
                        if (calibrationStateCallback != null
                                && value.length == 8) {
                            boolean calibrating = false;
                            for (int i = 0; i < value.length; i++) {
                                if (ByteUtils.toUnsigned(value[i]) != 0xFF) {
                                    calibrating = true;
                                    break;
                                }
                            }
                            calibrationStateCallback.onSARCalibrationState(calibrating);
                        }
                        break;
                    // Byte 0 chooses the calibration kind, and bytes 1 onward are the result,
                    // which succeeds if any of them is not 0xFF; a one-byte payload therefore
                    // reports false. Kind 0 goes to calibrationCallback and kind 1 to
                    // calibrationStateCallback, while other kinds are ignored. The early return on
                    // an empty payload leaves dispatchBuffer, which has nothing after this switch,
                    // so it acts like break.
                    case 14: {
                        if (ByteUtils.isEmpty(value)) {
                            return;
                        }

                        boolean isSuccess = false;
                        for (int i = 1; i < value.length; i++) {
                            if (value[i] != (byte) 0xFF) {
                                isSuccess = true;
                                break;
                            }
                        }
                        byte calibrationType = value[0];

                        if (calibrationType == 0x00) {
                            if (null != calibrationCallback) {
                                calibrationCallback.onLightLeakageCalibrationSuccess(isSuccess);
                            }
                        } else if (calibrationType == 0x01) {
                            if (null != calibrationStateCallback) {
                                calibrationStateCallback.onLightLeakageCalibrationState(isSuccess);
                            }
                        }
                        break;
                    }
                    // Byte 0 is a sub-code. 0x05 and 0x06 signal that the two tests are complete,
                    // while 0x07 and 0x08 carry a threshold pair decoded by ThresholdParser, whose
                    // first two elements are delivered when the parser returns non-null.
                    case 2:
                        if (thresholdChangeListener != null) {
                            switch (value[0]) {
                                case 0x05:
                                    thresholdChangeListener.onAirTestComplete();
                                    break;
                                case 0x06:
                                    thresholdChangeListener.onWearTestComplete();
                                    break;
                                case 0x07:
                                case 0x08:
                                    int[] threshold = ThresholdParser.parseThreshold(value);
                                    if (threshold != null) {
                                        thresholdChangeListener.onThreshold(threshold[0], threshold[1]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Byte 0 is a result code: 0x01 carries the supported tests, 0x02 to 0x04
                    // carry a test result, and any other code is ignored. Both parsers receive the
                    // payload and the whole raw packet, header included.
                    case 11: {
                        if (ByteUtils.isEmpty(value)
                                || testListener == null) {
                            return;
                        }

                        byte result = value[0];
                        if (result == 0x01) {
                            //得到当前手表支持的所有测试项
                            CRPSupportTestInfo testInfo = TestResultParser.parseSupportTestList(value, packetBuffer);
                            testListener.onSupportTestList(testInfo);
                        } else {
                            if (result == 0x02
                                    || result == 0x03
                                    || result == 0x04) {
                                CRPTestResultInfo testResult = TestResultParser.parseTestResult(value, packetBuffer);
                                if (testResult != null) {
                                    testListener.onTestResult(testResult);
                                }
                            }
                        }
                        break;
                    }
                    // Passes the entire raw packet rather than the payload, but only when the
                    // payload is non-empty.
                    case 8:
                        if (!ByteUtils.isEmpty(value)
                                && testListener != null) {
                            testListener.onNotWearData(packetBuffer);
                        }
                        break;
                    default:
                        break;

                }
                break;
            // Every type 7 packet is first sent to testListener as the raw packet, whatever its
            // feature. After that, the feature switch decodes it for the sleep, training and
            // gomore listeners.
            case 7:
                if (testListener != null) {
                    testListener.onSleepData(packetBuffer);
                }

                switch (feature) {
                    case 7:
                        if (sleepChangeListener != null) {
                            sleepChangeListener.onSleepChronotype(SleepParser.parseChronotype(value));
                        }
                        break;
                    case 6:
                        if (sleepChangeListener != null) {
                            sleepChangeListener.onSleepInfo(SleepParser.parseSleepInfo(value));
                        }
                        break;
                    case 4:
                        if (sleepChangeListener != null) {
                            sleepChangeListener.onHistorySleepListChange(SleepParser.parseHistorySleepList(value));
                        }
                        break;
                    case 8:
                        handleHistoryDailyTraining(value);
                        break;
                    case 9:
                        handleDailyTraining(value);
                        break;
                    case 10:
                        handleSleepState(value);
                        break;
                    case 5:
                        if (sleepChangeListener != null) {
                            sleepChangeListener.onSleepDetails(SleepParser.parseSleepDetails(value));
                        }
                        break;
                    case 11:
                        // Any non-zero byte 0 counts as the sleep having ended.
                        if (sleepChangeListener != null) {
                            sleepChangeListener.onSleepEnd(value[0] != 0);
                        }
                        break;
                    case 0:
                        // support is true only for a non-empty payload with a non-zero byte 0.
                        // powerLevel stays 0 unless a second byte exists, and that byte is taken
                        // as signed, so 0x80 to 0xFF become negative values.
                        if (gomoreListener != null) {
                            boolean support = !ByteUtils.isEmpty(value) && value[0] != 0;
                            int powerLevel = 0;
                            if (value.length > 1) {
                                powerLevel = value[1];
                            }
                            gomoreListener.onSupportGomore(support, powerLevel);
                        }
                        break;
                    case 2:
                        if (gomoreListener != null) {
                            gomoreListener.onEUID(ByteUtils.toEuid(value));
                        }
                        break;
                    case 3:
                        if (gomoreListener != null) {
                            // Both key results treat a positive signed byte 0 as true.
                            gomoreListener.onWriteKeyResult(value[0] > 0);
                        }
                        break;
                    case 1:
                        if (gomoreListener != null) {
                            gomoreListener.onSavedKey(value[0] > 0);
                        }
                        break;
                    case 13:
                        handleGomoreVersion(value);
                        break;
                    // Feature byte 0xFF, matched as -1 because Java bytes are signed.
                    case -1:
                        handleGomoreLog(value);
                        break;
                    case 12:
                        handlePhysicalStrength(value);
                        break;
                    case 14:
                        handleFullDayPhysicalStrength(value);
                        break;
                    default:
                        break;
                }
                break;
            // Type 9 covers the alarm list and the vibration level.
            case 9:
                switch (feature) {
                    case 1:
                        handleAlarmList(value);
                        break;
                    case 0:
                        handleVibrationLevel(value);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes byte 0 through as the auto-lock value without any mapping.
     */
    private void handleAutoLock(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (displayListener != null) {
            displayListener.onAutoLock(value[0]);
        }
    }

    /**
     * Byte 0 is the timing state. Byte 1, when present, selects the CRPTempType; a one-byte
     * payload defaults to CRPTempType.SLEEP_TEMP.
     */
    private void handleTempTimingState(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (tempChangeListener == null) {
            return;
        }

        CRPTempType type = CRPTempType.SLEEP_TEMP;
        if (1 < value.length) {
            type = CRPTempType.getInstance(value[1]);
        }

        tempChangeListener.onTimingState(type, value[0]);
    }

    private void handleShutter() {
        if (shutterListener != null) {
            shutterListener.onShutter();
        }
    }

    /**
     * Needs three bytes: byte 0 is the level read as unsigned, and bytes 1 and 2 are combined,
     * byte 2 passed first, into a minute count. The result goes to the BatteryListenerRegistry
     * singleton rather than to a field of this class, so it is delivered whatever listeners are
     * set here.
     */
    private void handleBatteryDetails(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value)
                || value.length < 3;
        if (isNotEffective) {
            return;
        }

        int level = ByteUtils.toUnsigned(value[0]);
        int minutes = ByteUtils.combine(value[2], value[1]);
        BatteryListenerRegistry.getInstance().onBatteryDetails(level, minutes);
    }

    /**
     * The interval is decoded by the static BloodOxygenParser.parseTimingInterval, with no empty
     * check here; the heart-rate and HRV interval handlers use the shared parser instances
     * instead.
     */
    private void handleBloodOxygenInterval(byte[] value) {
        if (bloodOxygenChangeListener != null) {
            int interval = BloodOxygenParser.parseTimingInterval(value);
            bloodOxygenChangeListener.onTimingInterval(interval);
        }
    }

    /**
     * Forwarded only when the payload has two bytes and byte 0 is zero; byte 1 is then passed to
     * BootLoaderCallbacks as the key.
     */
    private void handleKeyPress(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value)
                || (value.length < 2)
                || value[0] != 0x00;
        if (isNotEffective) {
            return;
        }

        BootLoaderCallbacks.getInstance().onKeyPress(value[1]);
    }

    /**
     * Uses the shared heartRateParser instance; an empty payload is left to parseTimingInterval.
     */
    private void handleHeartRateInterval(byte[] value) {
        if (heartRateChangeListener != null) {
            int interval = heartRateParser.parseTimingInterval(value);
            heartRateChangeListener.onTimingInterval(interval);
        }
    }

    /**
     * Passes byte 0 through as the brightness level without mapping.
     */
    private void handleBrightness(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (displayListener != null) {
            displayListener.onBrightness(value[0]);
        }
    }

    /**
     * Uses the shared hrvParser instance, in the same way as the heart-rate interval handler.
     */
    private void handleHrvInterval(byte[] value) {
        if (hrvChangeListener != null) {
            int interval = hrvParser.parseTimingInterval(value);
            hrvChangeListener.onTimingInterval(interval);
        }
    }

    /**
     * Needs two bytes, combined with byte 1 passed first and byte 0 second. The cast to float
     * happens before the division, so the result keeps one decimal place: for example, a combined
     * value of 123 reports 12.3.
     */
    private void handlePhysicalStrength(byte[] value) {

        if (physicalStrengthListener == null) {
            return;
        }

        boolean isNotEffective = ByteUtils.isEmpty(value)
                || (value.length < 2);
        if (isNotEffective) {
            return;
        }

        float physicalStrength = (float) ByteUtils.combine(value[1], value[0]) / 10;

        physicalStrengthListener.onCurrentPhysicalStrength(physicalStrength);
    }

    /**
     * Passes byte 0 as a signed byte, so values above 0x7F arrive negative.
     */
    private void handleStressInterval(byte[] value) {
        if (stressChangeListener == null) {
            return;
        }

        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        stressChangeListener.onTimingInterval(value[0]);
    }

    /**
     * Daily goals are parsed by the static GoalsParser and passed on without an empty check here;
     * training-day goals below follow the same pattern.
     */
    private void handleDailyGoals(byte[] value) {
        if (goalsListener != null) {
            goalsListener.onDailyGoals(GoalsParser.parseDailyGoals(value));
        }
    }

    private void handleTrainingDayGoals(byte[] value) {
        if (goalsListener != null) {
            goalsListener.onTrainingDayGoals(GoalsParser.parseTrainingDayGoals(value));
        }
    }

    /**
     * The parse runs before the listener check, and only a non-null result is delivered.
     */
    private void handleDailyTraining(byte[] value) {
        CRPDailyTrainingInfo dailyTrainingInfo = TrainingParser.parseDailyTraining(value);
        if (trainingChangeListener != null && dailyTrainingInfo != null) {
            trainingChangeListener.onDailyTrainingChange(dailyTrainingInfo);
        }
    }

    /**
     * Passing true to CRPGoalsType.getInstance and notifying trainingChangeListener is what
     * separates this from handleGoalsAchieved, which passes false and notifies goalsListener.
     */
    private void handleGoalsReached(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (trainingChangeListener != null) {
            CRPGoalsType goalsType = CRPGoalsType.getInstance(value[0], true);
            trainingChangeListener.onGoalsReached(goalsType);
        }
    }

    /**
     * Treats a positive signed byte 0 as success, unlike handleDeviceInfoState, which treats a
     * zero byte as success.
     */
    private void handleSendDeviceInfo(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (deviceInfoCallback != null) {
            deviceInfoCallback.onSendDeviceInfoState(value[0] > 0);
        }
    }

    /**
     * Live training state from type 1 feature 12. TrainingParser decides how the payload is read,
     * and a null result is dropped.
     */
    private void handleTrainingState(byte[] value) {
        CRPTrainingState trainingState = TrainingParser.parseTrainingState(value);
        if (trainingChangeListener != null && trainingState != null) {
            trainingChangeListener.onTrainingState(trainingState);
        }
    }

    /**
     * 设备信息：模组名称、软件版本
     */
    private void handleDeviceInfo(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (deviceInfoCallback == null) {
            return;
        }

        // The payload is two length-prefixed UTF-8 strings: a length byte and that many bytes of
        // module name, then another length byte and that many bytes of version. For example, [3,
        // 'a', 'b', 'c', 2, '1', '0'] gives "abc" and "10". ByteBuffer.get throws
        // BufferUnderflowException if fewer bytes remain than a length byte announces. The
        // little-endian order has no effect, since only single bytes are read.
        ByteBuffer byteBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);

        byte[] nameBytes = new byte[byteBuffer.get()];
        byteBuffer.get(nameBytes);
        String moduleName = new String(nameBytes, StandardCharsets.UTF_8);

        byte[] versionBytes = new byte[byteBuffer.get()];
        byteBuffer.get(versionBytes);
        String softVersion = new String(versionBytes, StandardCharsets.UTF_8);

        BleLog.i("parseDeviceInfo: name = " + moduleName + ", version = " + softVersion);
        deviceInfoCallback.onDeviceInfoChange(moduleName, softVersion);
    }

    /**
     * Byte 0 is passed unchanged as the day, and byte 1 is mapped through
     * CRPTrainingState.getInstance. This is the two-argument onTrainingState, separate from the
     * parsed form used by handleTrainingState.
     */
    private void handleTrainingStateWithDay(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value)
                || (value.length < 2);
        if (isNotEffective) {
            return;
        }

        if (trainingChangeListener != null) {
            byte day = value[0];
            CRPTrainingState state = CRPTrainingState.getInstance(value[1]);
            trainingChangeListener.onTrainingState(day, state);
        }
    }

    /**
     * Same decoding as handleSupportDisplayFeatures, but the list goes to onDisplayFeature.
     */
    private void handleDisplayFeatures(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (displayListener != null) {
            List<CRPDisplayFeature> displayFeatureList = new ArrayList<>();
            CRPDisplayFeature displayFeature;
            for (int i = 1; i < value.length; i++) {
                displayFeature = CRPDisplayFeature.getInstance(value[i]);
                displayFeatureList.add(displayFeature);
            }
            displayListener.onDisplayFeature(displayFeatureList);
        }

    }

    /**
     * Byte 0 selects the report and is matched as a signed byte, so 0xFF is case -1. -1 reports
     * deletion and 1 reports authentication, both successful when byte 1 is zero, while 0 reports
     * the bound state, true when byte 1 is positive. Other selector values are ignored.
     */
    private void handleBoundState(byte[] value) {
        if (userIdBoundListener == null) {
            return;
        }

        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        switch (value[0]) {
            case -1:
                userIdBoundListener.onDeleteState(value[1] == 0);
                break;
            case 0:
                userIdBoundListener.onBoundState(value[1] > 0);
                break;
            case 1:
                userIdBoundListener.onAuthState(value[1] == 0);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes the entire payload, without trimming, as a UTF-8 string for the firmware hash.
     */
    private void handleFirmwareHash(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (firmwareHashCallback != null) {
            String hash = new String(value, StandardCharsets.UTF_8);
            firmwareHashCallback.onHash(hash);
        }
    }

    /**
     * The level is read from byte 1; byte 0 is not used.
     */
    private void handleVibrationLevel(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (vibrationLevelCallback != null) {
            CRPVibrationLevel vibrationLevel = CRPVibrationLevel.getInstance(value[1]);
            vibrationLevelCallback.onVibrationLevel(vibrationLevel);
        }
    }

    /**
     * The whole payload is decoded as UTF-8 text for the version string.
     */
    private void handleFirmwareVersion(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective || firmwareVersionCallback == null) {
            return;
        }

        String firmwareVersion = new String(value, StandardCharsets.UTF_8);
        firmwareVersionCallback.onVersion(firmwareVersion);
    }

    /**
     * A positive signed byte 0 reports the device as worn.
     */
    private void handleWearState(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (wearStateChangeListener != null) {
            wearStateChangeListener.onWearStateChange(value[0] > 0);
        }
    }

    /**
     * Full-day values are parsed by the static PhysicalStrengthParser, and a null result is not
     * delivered.
     */
    private void handleFullDayPhysicalStrength(byte[] value) {
        if ((physicalStrengthListener == null) || ByteUtils.isEmpty(value)) {
            return;
        }

        CRPPhysicalStrengthInfo physicalStrengthInfo = PhysicalStrengthParser.parsePhysicalStrength(value);

        if (physicalStrengthInfo != null) {
            physicalStrengthListener.onFullDayPhysicalStrength(physicalStrengthInfo);
        }
    }

    /**
     * Returns true only when the fragment completed a packet, which is the signal for
     * handleCharacteristic to run dispatchBuffer. While a packet is open, a fragment that begins
     * with the marker is appended as data rather than starting a new packet.
     */
    private boolean appendPacket(byte[] value) {
        //收到长包头
        if (packetEnded) {
            // A packet starts only with a fragment of at least four bytes whose first two bytes
            // match the fixed marker values. While no packet is open, anything else returns false
            // without touching the state.
            if (value.length >= SHORT_HEADER_LENGTH
                    && value[0] == (byte) 0xfd && value[1] == (byte) 0xda) {
                // The declared length counts the whole packet including its header, because the
                // header fragment itself is copied into the buffer from index 0 below.
                packetLength = combineBytes(value[2], value[3]);
                packetBuffer = new byte[packetLength];
                packetEnded = false;
                receivedLength = 0;
            } else {
                return false;
            }
        }

        // Each fragment is clipped to the space left, so bytes beyond the declared length are
        // dropped, and later fragments are not checked for the marker. Example: a declared length
        // of 20 with two 12-byte fragments copies 12 bytes, then only 8, and discards the last 4.
        if (packetBuffer != null && receivedLength < packetLength) {
            int copyLength = Math.min(value.length, packetLength - receivedLength);
            System.arraycopy(value, 0, packetBuffer, receivedLength, copyLength);
            receivedLength += copyLength;
        }

        // Completion is checked after copying, so a header fragment that already holds the whole
        // packet finishes in one call. A declared length of 0 also finishes at once, and
        // dispatchBuffer then ignores the empty buffer.
        if (packetLength <= receivedLength) {
            packetEnded = true;
        }

        BleLog.i("packetEnded: " + packetEnded);

        return packetEnded;
    }

    /**
     * Counterpart of handleGoalsReached: it passes false to CRPGoalsType.getInstance and reports
     * to goalsListener.
     */
    private void handleGoalsAchieved(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (goalsListener != null) {
            CRPGoalsType goalsType = CRPGoalsType.getInstance(value[0], false);
            goalsListener.onGoalsAchieved(goalsType);
        }
    }

    /**
     * An empty payload, which means a packet of exactly six bytes, signals the end of the log
     * stream. Every non-empty payload is one log chunk, handed over as it is.
     */
    private void handleGomoreLog(byte[] value) {
        if (gomoreLogCallback == null) {
            return;
        }

        boolean complete = ByteUtils.isEmpty(value);
        if (complete) {
            gomoreLogCallback.onGomoreLogComplete();
        } else {
            gomoreLogCallback.onGomoreLog(value);
        }
    }

    /**
     * The version is the whole payload decoded as UTF-8; an empty payload produces no callback.
     */
    private void handleGomoreVersion(byte[] value) {
        if (gomoreVersionCallback != null && !ByteUtils.isEmpty(value)) {
            gomoreVersionCallback.onGomoreVersion(new String(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Needs two bytes: a positive signed byte 0 is the alert status, and byte 1, read as unsigned,
     * is the heart rate at the alert.
     */
    private void handleHeartRateAlert(byte[] value) {
        if ((heartRateAlertCallback != null)
                && (value != null)
                && (value.length >= 2)) {
            boolean status = value[0] > 0;
            int heartRate = ByteUtils.toUnsigned(value[1]);
            heartRateAlertCallback.onHeartRateAlert(status, heartRate);
        }
    }

    /**
     * Uses the shared actionDetailsParser instance, and a null result is dropped.
     */
    private void handleActionDetails(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (actionDetailsListener == null) {
            return;
        }

        CRPActionDetailsInfo actionDetailsInfo = actionDetailsParser.parseActionDetails(value);
        if (actionDetailsInfo != null) {
            actionDetailsListener.onActionDetails(actionDetailsInfo);
        }
    }

    /**
     * This and the next three history-list handlers parse first and deliver only when both the
     * list and the listener are non-null; an empty payload is left to their parsers.
     */
    private void handleHistoryBloodOxygen(byte[] value) {
        List<CRPHistoryBloodOxygenInfo> bloodOxygenInfoList = BloodOxygenParser.parseHistoryBloodOxygen(value);
        if (bloodOxygenInfoList != null && bloodOxygenChangeListener != null) {
            bloodOxygenChangeListener.onHistoryBloodOxygen(bloodOxygenInfoList);
        }
    }

    private void handleHistoryDailyTraining(byte[] value) {
        List<Long> dailyTrainingTimeList = TrainingParser.parseHistoryDailyTraining(value);
        if (trainingChangeListener != null && dailyTrainingTimeList != null) {
            trainingChangeListener.onHistoryDailyTrainingChange(dailyTrainingTimeList);
        }
    }

    private void handleHistoryHeartRate(byte[] value) {
        List<CRPHistoryHeartRateInfo> heartRateInfoList = heartRateParser.parseHistoryHeartRate(value);
        if (heartRateInfoList != null && heartRateChangeListener != null) {
            heartRateChangeListener.onHistoryHeartRate(heartRateInfoList);
        }
    }

    private void handleHistoryHrv(byte[] value) {
        List<CRPHistoryHrvInfo> historyHrvInfoList = hrvParser.parseHistoryHrv(value);
        if (historyHrvInfoList != null && hrvChangeListener != null) {
            hrvChangeListener.onHistoryHrv(historyHrvInfoList);
        }
    }

    /**
     * Byte 0 selects the history day, while SleepParser.parseSleepInfo receives the whole payload.
     * It is the same parser that type 7 feature 6 uses for current sleep info.
     */
    private void handleHistorySleep(byte[] value) {
        boolean isNotEffective = ByteUtils.isEmpty(value);
        if (isNotEffective) {
            return;
        }

        if (sleepChangeListener != null) {
            CRPHistoryDay historyDay = CRPHistoryDay.getInstance(value[0]);
            sleepChangeListener.onHistorySleepChange(historyDay, SleepParser.parseSleepInfo(value));
        }
    }

    /**
     * The method is synchronized, so notifications are processed one at a time and the shared
     * reassembly fields are not updated by two callback threads at once. The UUID is lowercased
     * and matched by substring. Every notification from a characteristic other than the three
     * recognised ones goes into reassembly, so such characteristics share one buffer.
     */
    public synchronized void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }

        String characteristicUuid = characteristic.getUuid().toString().toLowerCase();
        if (characteristicUuid.contains(GattConstants.SHORT_UUID_FDD1)) {
            handleCurrentSteps(value);
        } else if (characteristicUuid.contains(GattConstants.SHORT_UUID_2A37)) {
            handleHeartRateMeasurement(value);
        } else if (characteristicUuid.contains(GattConstants.SHORT_UUID_2A19)) {
            // Battery level is byte 0 read as unsigned, giving 0 to 255, and goes to the
            // BatteryListenerRegistry singleton.
            BatteryListenerRegistry.getInstance().onBatteryLevel(ByteUtils.toUnsigned(value[0]));
        } else {
            // dispatchBuffer runs inside the same synchronized call, so listeners are invoked
            // while the lock is held and before the next notification is processed.
            boolean isEnded = appendPacket(value);
            if (isEnded) {
                dispatchBuffer();
            }
        }
    }

    /**
     * This and the setters below only replace the field. Passing null stops delivery of that event
     * type, because every handler checks its target for null.
     */
    public void setActivationStateCallback(CRPActivationStateCallback activationStateCallback) {
        this.activationStateCallback = activationStateCallback;
    }

    public void setAlarmCallback(CRPAlarmCallback alarmCallback) {
        this.alarmCallback = alarmCallback;
    }

    public void setCalibrationCallback(CRPCalibrationCallback calibrationCallback) {
        this.calibrationCallback = calibrationCallback;
    }

    public void setCalibrationStateCallback(CRPCalibrationStateCallback calibrationStateCallback) {
        this.calibrationStateCallback = calibrationStateCallback;
    }

    public void setDeviceInfoCallback(CRPDeviceInfoCallback deviceInfoCallback) {
        this.deviceInfoCallback = deviceInfoCallback;
    }

    public void setFirmwareHashCallback(CRPFirmwareHashCallback firmwareHashCallback) {
        this.firmwareHashCallback = firmwareHashCallback;
    }

    public void setFirmwareVersionCallback(CRPFirmwareVersionCallback firmwareVersionCallback) {
        this.firmwareVersionCallback = firmwareVersionCallback;
    }

    public void setGomoreLogCallback(CRPGomoreLogCallback gomoreLogCallback) {
        this.gomoreLogCallback = gomoreLogCallback;
    }

    public void setGomoreVersionCallback(CRPGomoreVersionCallback gomoreVersionCallback) {
        this.gomoreVersionCallback = gomoreVersionCallback;
    }

    public void setHardwareCheckCallback(CRPHardwareCheckCallback hardwareCheckCallback) {
        this.hardwareCheckCallback = hardwareCheckCallback;
    }

    public void setHeartRateAlertCallback(CRPHeartRateAlertCallback heartRateAlertCallback) {
        this.heartRateAlertCallback = heartRateAlertCallback;
    }

    public void setMeasureStateCallback(CRPMeasureStateCallback measureStateCallback) {
        this.measureStateCallback = measureStateCallback;
    }

    public void setMessageCallback(CRPMessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public void setRfPowerCallback(CRPRFPowerCallback rfPowerCallback) {
        this.rfPowerCallback = rfPowerCallback;
    }

    public void setReadBookModeCallback(CRPReadBookModeCallback readBookModeCallback) {
        this.readBookModeCallback = readBookModeCallback;
    }

    public void setRestartCountCallback(CRPRestartCountCallback restartCountCallback) {
        this.restartCountCallback = restartCountCallback;
    }

    public void setSendCmdCountCallback(CRPSendCmdCountCallback sendCmdCountCallback) {
        this.sendCmdCountCallback = sendCmdCountCallback;
    }

    public void setSettingCallback(CRPSettingCallback settingCallback) {
        this.settingCallback = settingCallback;
    }

    public void setSosStateCallback(CRPSosStateCallback sosStateCallback) {
        this.sosStateCallback = sosStateCallback;
    }

    public void setVibrationLevelCallback(CRPVibrationLevelCallback vibrationLevelCallback) {
        this.vibrationLevelCallback = vibrationLevelCallback;
    }

    public void setActionDetailsListener(CRPActionDetailsListener actionDetailsListener) {
        this.actionDetailsListener = actionDetailsListener;
    }

    public void setActivityReminderListener(CRPActivityReminderListener activityReminderListener) {
        this.activityReminderListener = activityReminderListener;
    }

    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener bloodOxygenChangeListener) {
        this.bloodOxygenChangeListener = bloodOxygenChangeListener;
    }

    public void setBloodPressureChangeListener(CRPBloodPressureChangeListener bloodPressureChangeListener) {
        this.bloodPressureChangeListener = bloodPressureChangeListener;
    }

    public void setDeviceVoltageListener(CRPDeviceVoltageListener deviceVoltageListener) {
        this.deviceVoltageListener = deviceVoltageListener;
    }

    public void setDisplayListener(CRPDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setGoalsListener(CRPGoalsListener goalsListener) {
        this.goalsListener = goalsListener;
    }

    public void setGomoreListener(CRPGomoreListener gomoreListener) {
        this.gomoreListener = gomoreListener;
    }

    public void setHeartRateChangeListener(CRPHeartRateChangeListener heartRateChangeListener) {
        this.heartRateChangeListener = heartRateChangeListener;
    }

    public void setHrvChangeListener(CRPHrvChangeListener hrvChangeListener) {
        this.hrvChangeListener = hrvChangeListener;
    }

    public void setPhysicalStrengthListener(CRPPhysicalStrengthListener physicalStrengthListener) {
        this.physicalStrengthListener = physicalStrengthListener;
    }

    public void setRemoteControlDetailsListener(CRPRemoteControlDetailsListener remoteControlDetailsListener) {
        this.remoteControlDetailsListener = remoteControlDetailsListener;
    }

    public void setShutterListener(CRPShutterListener shutterListener) {
        this.shutterListener = shutterListener;
    }

    public void setSleepChangeListener(CRPSleepChangeListener sleepChangeListener) {
        this.sleepChangeListener = sleepChangeListener;
    }

    public void setSleepStateListener(CRPSleepStateListener sleepStateListener) {
        this.sleepStateListener = sleepStateListener;
    }

    public void setStepsChangeListener(CRPStepsChangeListener stepsChangeListener) {
        this.stepsChangeListener = stepsChangeListener;
    }

    public void setStressChangeListener(CRPStressChangeListener stressChangeListener) {
        this.stressChangeListener = stressChangeListener;
    }

    public void setTempChangeListener(CRPTempChangeListener tempChangeListener) {
        this.tempChangeListener = tempChangeListener;
    }

    public void setTestListener(CRPTestListener testListener) {
        this.testListener = testListener;
    }

    public void setThresholdChangeListener(CRPThresholdChangeListener thresholdChangeListener) {
        this.thresholdChangeListener = thresholdChangeListener;
    }

    public void setTrainingChangeListener(CRPTrainingChangeListener trainingChangeListener) {
        this.trainingChangeListener = trainingChangeListener;
    }

    public void setUserIdBoundListener(CRPUserIdBoundListener userIdBoundListener) {
        this.userIdBoundListener = userIdBoundListener;
    }

    public void setWearStateChangeListener(CRPWearStateChangeListener wearStateChangeListener) {
        this.wearStateChangeListener = wearStateChangeListener;
    }
}
