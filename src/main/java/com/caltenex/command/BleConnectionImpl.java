/*
 * Translates each public call into one of a few actions: build a byte packet with a static builder
 * from the packet classes, register a callback or listener, or touch the Android GATT object held
 * by GattHolder. Packets leave through the shared CommandQueue by one of three entry points:
 * enqueue (wrapped by sendBytes), sendImmediately, or sendShutter. Callbacks and listeners land in
 * four different places: the per-connection PacketDispatcher, the ConnectionContext, the
 * CommandQueue itself, or singletons such as BootLoaderCallbacks and BatteryListenerRegistry. OTA
 * and firmware-version checks skip the queue entirely and go to the OtaManager and FirmwareChecker
 * singletons.
 */
package com.caltenex.command;

import android.bluetooth.BluetoothGatt;

import com.caltenex.ble.conn.CRPBleConnection;
import com.caltenex.ble.conn.bean.CRPActivityReminderInfo;
import com.caltenex.ble.conn.bean.CRPAlarmInfo;
import com.caltenex.ble.conn.bean.CRPDailyGoalsInfo;
import com.caltenex.ble.conn.bean.CRPSettingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingDayGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingGoalsInfo;
import com.caltenex.ble.conn.bean.CRPUserInfo;
import com.caltenex.ble.conn.callback.CRPActivationStateCallback;
import com.caltenex.ble.conn.callback.CRPAlarmCallback;
import com.caltenex.ble.conn.callback.CRPBootLoaderCallback;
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
import com.caltenex.ble.conn.callback.CRPNewFirmwareVersionCallback;
import com.caltenex.ble.conn.callback.CRPOtaStateCallback;
import com.caltenex.ble.conn.callback.CRPRFPowerCallback;
import com.caltenex.ble.conn.callback.CRPReadBookModeCallback;
import com.caltenex.ble.conn.callback.CRPRemoteControlStateCallback;
import com.caltenex.ble.conn.callback.CRPRestartCountCallback;
import com.caltenex.ble.conn.callback.CRPSendCmdCountCallback;
import com.caltenex.ble.conn.callback.CRPSettingCallback;
import com.caltenex.ble.conn.callback.CRPShutDownCallback;
import com.caltenex.ble.conn.callback.CRPSosStateCallback;
import com.caltenex.ble.conn.callback.CRPVibrationLevelCallback;
import com.caltenex.ble.conn.listener.CRPActionDetailsListener;
import com.caltenex.ble.conn.listener.CRPActivityReminderListener;
import com.caltenex.ble.conn.listener.CRPBatteryListener;
import com.caltenex.ble.conn.listener.CRPBleConnectionStateListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPBloodPressureChangeListener;
import com.caltenex.ble.conn.listener.CRPDeviceRssiListener;
import com.caltenex.ble.conn.listener.CRPDeviceVoltageListener;
import com.caltenex.ble.conn.listener.CRPDisplayListener;
import com.caltenex.ble.conn.listener.CRPGoalsListener;
import com.caltenex.ble.conn.listener.CRPGomoreListener;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.listener.CRPHrvChangeListener;
import com.caltenex.ble.conn.listener.CRPOtaListener;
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
import com.caltenex.ble.conn.type.CRPDisplayFeature;
import com.caltenex.ble.conn.type.CRPFirmwareCheckType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPOtaMcu;
import com.caltenex.ble.conn.type.CRPRFPower;
import com.caltenex.ble.conn.type.CRPReadBookMode;
import com.caltenex.ble.conn.type.CRPRemoteControlType;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.ble.conn.type.CRPVibrationLevel;
import com.caltenex.battery.BatteryListenerRegistry;
import com.caltenex.bootloader.BootLoaderCallbacks;
import com.caltenex.core.BleCoreManager;
import com.caltenex.firmware.FirmwareChecker;
import com.caltenex.gatt.GattHolder;
import com.caltenex.ota.OtaManager;
import com.caltenex.packet.ActionDetailsCommands;
import com.caltenex.packet.ActivityReminderCommands;
import com.caltenex.packet.AlarmCommands;
import com.caltenex.packet.BloodOxygenCommands;
import com.caltenex.packet.BloodPressureCommands;
import com.caltenex.packet.DeviceCommands;
import com.caltenex.packet.TrainingCommands;
import com.caltenex.packet.UserIdCommands;
import com.caltenex.packet.UserInfoCommands;
import com.caltenex.packet.VibrationCommands;
import com.caltenex.packet.VoltageCommands;
import com.caltenex.packet.DisplayCommands;
import com.caltenex.packet.GoalsCommands;
import com.caltenex.packet.GomoreCommands;
import com.caltenex.packet.HeartRateAlertCommands;
import com.caltenex.packet.HeartRateCommands;
import com.caltenex.packet.HrvCommands;
import com.caltenex.packet.MessageCommands;
import com.caltenex.packet.PhysicalStrengthCommands;
import com.caltenex.packet.ReadBookCommands;
import com.caltenex.packet.RemoteControlCommands;
import com.caltenex.packet.ActivationCommands;
import com.caltenex.packet.ShutterCommands;
import com.caltenex.packet.SleepCommands;
import com.caltenex.packet.SosCommands;
import com.caltenex.packet.StepsCommands;
import com.caltenex.packet.StressCommands;
import com.caltenex.packet.TempCommands;
import com.caltenex.packet.DiagnosticCommands;
import com.caltenex.packet.ThresholdCommands;
import com.caltenex.packet.TimeCommands;
import com.caltenex.parser.TestResultParser;
import com.caltenex.protocol.DeviceDataManager;
import com.caltenex.protocol.CommandQueue;
import com.caltenex.protocol.GattConnectionManager;
import com.caltenex.protocol.PacketDispatcher;

import java.io.File;
import java.util.List;

/**
 * Implements CRPBleConnection by building command bytes with the packet builders and handing them
 * to the shared CommandQueue. Listeners and callbacks go to the per-connection dispatcher, the
 * connection context or a singleton registry, depending on the method. The three instance fields
 * are null until attach runs. Methods that use listenerRegistry, dataManager or connectionContext
 * throw NullPointerException if called before then.
 */
public class BleConnectionImpl implements CRPBleConnection {
	/**
	 * Per-connection dispatcher obtained from the context in attach. Most data listeners and most
	 * query reply callbacks are stored here. Callback-taking queries register here before their
	 * packet is sent.
	 */
	private PacketDispatcher listenerRegistry;
	/**
	 * Source of the other two per-connection fields. It also holds the connection-state and RSSI
	 * listeners directly.
	 */
	private ConnectionContext connectionContext;
	/**
	 * Battery and current-step queries are delegated here instead of being built as packets. It
	 * also receives the steps listener alongside the dispatcher.
	 */
	private DeviceDataManager dataManager;
	/**
	 * Captured once at construction, not in attach. Any method that touches only this field and
	 * the static builders works even before attach has run.
	 */
	private final CommandQueue commandQueue = CommandQueue.getInstance();

	/**
	 * Default send path used by most methods. Methods that call commandQueue.sendImmediately or
	 * sendShutter directly bypass this wrapper, and the difference in behaviour lies inside
	 * CommandQueue.
	 */
	private void sendBytes(byte[] bytes) {
		commandQueue.enqueue(bytes);
	}

	/**
	 * Must run before any method that reads listenerRegistry, dataManager or connectionContext.
	 * Calling it again replaces all three fields with those of the new context. The data manager
	 * is read from the context first and then handed to the BleCoreManager singleton, so the core
	 * manager and this object refer to the same instance.
	 */
	protected void attach(ConnectionContext connectionContext) {
		this.connectionContext = connectionContext;
		this.dataManager = connectionContext.getDataManager();
		this.listenerRegistry = connectionContext.getPacketDispatcher();
		BleCoreManager.getInstance().setDataManager(dataManager);
	}

	/**
	 * Stops an OTA through the OtaManager singleton. No packet is queued here, and no attach is
	 * required.
	 */
	@Override
	public void abortOta() {
		OtaManager.getInstance().abort();
	}

	@Override
	public void calculateThreshold() {
		// Queued with no arguments; the builder supplies the whole packet.
		sendBytes(ThresholdCommands.calculateThreshold());
	}

	/**
	 * Delegates to the FirmwareChecker singleton with the arguments reordered: version, then check
	 * type, then callback last. Nothing is sent over BLE from here, and the callback never touches
	 * the per-connection dispatcher.
	 */
	@Override
	public void checkFirmwareVersion(CRPNewFirmwareVersionCallback callback,
			String firmwareVersion, CRPFirmwareCheckType firmwareCheckType) {
		FirmwareChecker.getInstance().checkFirmwareVersion(firmwareVersion, firmwareCheckType, callback);
	}

	@Override
	public void checkUserId(String uid) {
		// The uid string goes to the builder unchanged and is queued. deleteUserId, by contrast,
		// uses sendImmediately.
		sendBytes(UserIdCommands.checkUserId(uid));
	}

	/**
	 * clearDeviceInfo, queryDeviceInfo and sendDeviceInfo all register through the same
	 * setDeviceInfoCallback call. The callback is set before the packet is sent, so it is already
	 * in place when a reply is dispatched. This method then uses sendImmediately rather than
	 * enqueue.
	 */
	@Override
	public void clearDeviceInfo(CRPDeviceInfoCallback deviceInfoCallback) {
		listenerRegistry.setDeviceInfoCallback(deviceInfoCallback);
		commandQueue.sendImmediately(DeviceCommands.clearDeviceInfo());
	}

	@Override
	public void close() {
		// Passes whatever GattHolder currently holds to GattConnectionManager, including null if
		// nothing is held.
		GattConnectionManager.closeGatt(GattHolder.getInstance().getGatt());
	}

	/**
	 * Reuses the GATT object already held instead of creating a new one. It returns false without
	 * any attempt when none is held. Otherwise it returns BluetoothGatt.connect(), which only
	 * reports whether a reconnection attempt was started; the outcome arrives later through the
	 * GATT callbacks.
	 */
	@Override
	public boolean connect() {
		final BluetoothGatt bluetoothGatt = GattHolder.getInstance().getGatt();
		if (bluetoothGatt == null) {
			return false;
		}
		return bluetoothGatt.connect();
	}

    @Override
    public void deleteAlarm(byte index) {
        // The byte index is passed through without a range check here.
        sendBytes(AlarmCommands.deleteAlarm(index));
    }

    @Override
    public void deleteAllAlarm() {
        sendBytes(AlarmCommands.deleteAllAlarm());
    }

    @Override
	public void deleteUserId(String uid) {
		// Sent with sendImmediately, unlike checkUserId and queryUserIdBound, which are queued.
		commandQueue.sendImmediately(UserIdCommands.deleteUserId(uid));
	}

	/**
	 * Disabling reuses the enable builder with an interval of 0. For example,
	 * enableTimingBloodOxygen(30) sends 30, while this method sends 0.
	 */
	@Override
	public void disableTimingBloodOxygen() {
		sendBytes(BloodOxygenCommands.setTimingBloodOxygen(0));
	}

	@Override
	public void disableTimingHeartRate() {
		// Same pattern as blood oxygen: the heart-rate timing builder is called with 0 minutes.
		sendBytes(HeartRateCommands.setTimingHeartRate(0));
	}

	@Override
	public void disableTimingHrv() {
		// HRV timing off is the enable command with 0 minutes.
		sendBytes(HrvCommands.setTimingHrv(0));
	}

	@Override
	public void disableTimingStress() {
		// Stress timing off is the enable command with 0 minutes.
		sendBytes(StressCommands.setTimingStress(0));
	}

	@Override
	public void disableTimingTemp() {
		// Temperature timing takes a boolean flag rather than a minute interval. That is why
		// enableTimingTemp has no parameter.
		sendBytes(TempCommands.setTimingTemp(false));
	}

	@Override
	public void enabelShutter(boolean enable) {
		// The only call site of commandQueue.sendShutter in this class. Shutter enable goes
		// neither through sendBytes nor sendImmediately.
		commandQueue.sendShutter(ShutterCommands.enableShutter(enable));
	}

	@Override
	public void enableSos(boolean enable) {
		// Queued on both enable and disable; the flag goes straight to the builder.
		sendBytes(SosCommands.enableSos(enable));
	}

	@Override
	public void enableTimingBloodOxygen(int minute) {
		// The minute value is forwarded unchecked. A value of 0 produces the same packet as
		// disableTimingBloodOxygen.
		sendBytes(BloodOxygenCommands.setTimingBloodOxygen(minute));
	}

	@Override
	public void enableTimingHeartRate(int minute) {
		// The minute value is forwarded unchecked. Passing 0 matches disableTimingHeartRate.
		sendBytes(HeartRateCommands.setTimingHeartRate(minute));
	}

	@Override
	public void enableTimingHrv(int minute) {
		// The minute value is forwarded unchecked. Passing 0 matches disableTimingHrv.
		sendBytes(HrvCommands.setTimingHrv(minute));
	}

	@Override
	public void enableTimingStress(int minute) {
		// The minute value is forwarded unchecked. Passing 0 matches disableTimingStress.
		sendBytes(StressCommands.setTimingStress(minute));
	}

	@Override
	public void enableTimingTemp() {
		// The enabling counterpart of disableTimingTemp, with the flag set to true.
		sendBytes(TempCommands.setTimingTemp(true));
	}

	@Override
	public void queryActionDetails(CRPHistoryDay historyDay) {
		// A null day sends nothing and raises no error. A non-null day passes its getValue() and a
		// fixed second byte of 0 to the builder.
		if (historyDay != null) {
			sendBytes(ActionDetailsCommands.queryActionDetails(historyDay.getValue(), (byte) 0));
		}
	}

	@Override
	public void queryActivationState(CRPActivationStateCallback activationStateCallback) {
		// The callback is stored in the per-connection dispatcher before the query is queued.
		listenerRegistry.setActivationStateCallback(activationStateCallback);
		sendBytes(ActivationCommands.queryActivationState());
	}

	@Override
	public void queryActivityReminder() {
		sendBytes(ActivityReminderCommands.queryActivityReminder());
	}

    @Override
    public void queryAllAlarm(CRPAlarmCallback alarmCallback) {
        // The alarm callback is registered first, then the query for all alarms is queued.
        listenerRegistry.setAlarmCallback(alarmCallback);
        sendBytes(AlarmCommands.queryAllAlarm());
    }

    @Override
    public void queryAutoLock() {
        sendBytes(DisplayCommands.queryAutoLock());
    }

    @Override
	public void queryBattery() {
		// No packet is built here; the data manager performs the battery query itself. Compare
		// queryRealTimeBattery, which queues a DeviceCommands packet instead.
		dataManager.queryBattery();
	}

	@Override
	public void queryBootLoaderState(CRPBootLoaderCallback bootLoaderCallback) {
		// The callback goes to the BootLoaderCallbacks singleton, not the per-connection
		// dispatcher, and the query uses sendImmediately. queryOtaState shares that singleton but
		// queues its packet.
		BootLoaderCallbacks.getInstance().setBootLoaderCallback(bootLoaderCallback);
		commandQueue.sendImmediately(DeviceCommands.queryBootLoaderState());
	}

    @Override
    public void queryBrightness() {
        sendBytes(DisplayCommands.queryBrightness());
    }

    @Override
    public void queryCurrentPhysicalStrength() {
        // Current value only; the full-day variant needs a CRPHistoryDay.
        sendBytes(PhysicalStrengthCommands.queryCurrentPhysicalStrength());
    }

	@Override
	public void queryCurrentSteps() {
		// Delegated to the data manager, which also receives the steps listener in
		// setStepsChangeListener.
		dataManager.queryCurrentSteps();
	}

	@Override
	public void queryDailyGoals() {
		sendBytes(GoalsCommands.queryDailyGoals());
	}

	@Override
	public void queryDailyTraining(int index) {
		// The index is passed to the builder without a range check here.
		sendBytes(TrainingCommands.queryDailyTraining(index));
	}

	@Override
	public void queryDeviceInfo(CRPDeviceInfoCallback deviceInfoCallback) {
		// This shares the device-info callback slot with clearDeviceInfo and sendDeviceInfo, but
		// this query is queued.
		listenerRegistry.setDeviceInfoCallback(deviceInfoCallback);
		sendBytes(DeviceCommands.queryDeviceInfo());
	}

    @Override
    public void queryDisplayFeature() {
        sendBytes(DisplayCommands.queryDisplayFeature());
    }

    @Override
	public void queryFirmwareHash(CRPFirmwareHashCallback firmwareHashCallback) {
		// The callback is registered before the hash query is queued.
		listenerRegistry.setFirmwareHashCallback(firmwareHashCallback);
		sendBytes(DeviceCommands.queryFirmwareHash());
	}

	@Override
	public void queryFirmwareVersion(CRPFirmwareVersionCallback firmwareVersionCallback) {
		// The firmware-version callback is stored per connection. checkFirmwareVersion's callback
		// instead goes to FirmwareChecker.
		listenerRegistry.setFirmwareVersionCallback(firmwareVersionCallback);
		sendBytes(DeviceCommands.queryFirmwareVersion());
	}

    @Override
    public void queryFullDayPhysicalStrength(CRPHistoryDay historyDay) {
        // There is no null guard here, unlike queryActionDetails. A null historyDay throws
        // NullPointerException at getValue() before anything is queued. Otherwise the day value
        // and a second byte of 0 are sent.
        sendBytes(PhysicalStrengthCommands.queryFullDayPhysicalStrength(historyDay.getValue(), (byte) 0));
    }

    @Override
	public void queryGomoreEUID() {
		sendBytes(GomoreCommands.queryGomoreEUID());
	}

	@Override
	public void queryGomoreLog(CRPGomoreLogCallback gomoreLogCallback) {
		// The log query is built by DiagnosticCommands, while the other Gomore queries use
		// GomoreCommands.
		listenerRegistry.setGomoreLogCallback(gomoreLogCallback);
		sendBytes(DiagnosticCommands.queryGomoreLog());
	}

	@Override
	public void queryGomoreVersion(CRPGomoreVersionCallback gomoreVersionCallback) {
		listenerRegistry.setGomoreVersionCallback(gomoreVersionCallback);
		// The version callback is registered per connection before the query is queued.
		sendBytes(GomoreCommands.queryGomoreVersion());
	}

	@Override
	public void queryHardwareCheckResult() {
		// No callback is registered by this call. querySupportHardwareCheck is the method that
		// sets the hardware-check callback.
		sendBytes(DeviceCommands.queryHardwareCheckResult());
	}

	@Override
	public void queryHeartRateAlert(CRPHeartRateAlertCallback heartRateAlertCallback) {
		listenerRegistry.setHeartRateAlertCallback(heartRateAlertCallback);
		// The alert callback is registered before the query. sendHeartRateAlert registers none.
		sendBytes(HeartRateAlertCommands.queryHeartRateAlert());
	}

	@Override
	public void queryHistoryBloodOxygen() {
		sendBytes(BloodOxygenCommands.queryHistoryBloodOxygen());
	}

	@Override
	public void queryHistoryDailyTraining() {
		sendBytes(TrainingCommands.queryHistoryDailyTraining());
	}

	@Override
	public void queryHistoryHeartRate() {
		sendBytes(HeartRateCommands.queryHistoryHeartRate());
	}

	@Override
	public void queryHistoryHrv() {
		sendBytes(HrvCommands.queryHistoryHrv());
	}

	@Override
	public void queryHistorySleep(CRPHistoryDay historyDay) {
		// A null day sends nothing. Unlike the steps and temperature queries, the enum itself
		// rather than its getValue() is handed to the builder.
		if (historyDay != null) {
			sendBytes(SleepCommands.queryHistorySleep(historyDay));
		}
	}

	@Override
	public void queryHistorySleepList() {
		// Takes no day argument, unlike queryHistorySleep.
		sendBytes(SleepCommands.queryHistorySleepList());
	}

	@Override
	public void queryHistorySteps(CRPHistoryDay historyDay) {
		// A null day is skipped silently; otherwise only the day's value is encoded.
		if (historyDay != null) {
			sendBytes(StepsCommands.queryHistorySteps(historyDay.getValue()));
		}
	}

	@Override
	public void queryHistoryStepsDetails(CRPHistoryDay historyDay) {
		// Same null guard as queryHistorySteps, but with a different builder.
		if (historyDay != null) {
			sendBytes(StepsCommands.queryHistoryStepsDetails(historyDay.getValue()));
		}
	}

	@Override
	public void queryHistoryStress() {
		sendBytes(StressCommands.queryHistoryStress());
	}

	@Override
	public void queryHistoryTemp(CRPHistoryDay historyDay) {
		if (historyDay != null) {
			// A null day is skipped. Otherwise the day value and a second byte of 0 are sent.
			sendBytes(TempCommands.queryHistoryTemp(historyDay.getValue(), (byte) 0));
		}
	}

	@Override
	public void queryHistoryTimingBloodOxygen(CRPHistoryDay historyDay) {
		if (historyDay != null) {
			// A null day is skipped. Otherwise the day value and a zero byte go to the
			// blood-oxygen timing builder.
			sendBytes(BloodOxygenCommands.queryHistoryTimingBloodOxygen(historyDay.getValue(), (byte) 0));
		}
	}

	@Override
	public void queryHistoryTimingHeartRate(CRPHistoryDay historyDay) {
		if (historyDay != null) {
			// A null day is skipped. Otherwise the day value and a zero byte go to the heart-rate
			// timing builder.
			sendBytes(HeartRateCommands.queryHistoryTimingHeartRate(historyDay.getValue(), (byte) 0));
		}
	}

	@Override
	public void queryHistoryTimingHrv(CRPHistoryDay historyDay) {
		if (historyDay != null) {
			// A null day is skipped. Otherwise the day value and a zero byte go to the HRV timing
			// builder.
			sendBytes(HrvCommands.queryHistoryTimingHrv(historyDay.getValue(), (byte) 0));
		}
	}

	@Override
	public void queryHistoryTimingStress(CRPHistoryDay historyDay) {
		// There is no null guard in this method, so historyDay must be non-null. A null value
		// throws NullPointerException at getValue() and nothing is queued.
		sendBytes(StressCommands.queryHistoryTimingStress(historyDay.getValue(), (byte) 0));
	}

	@Override
	public void queryHistoryTraining() {
		sendBytes(TrainingCommands.queryHistoryTraining());
	}

	@Override
	public void queryHistoryVoltage(CRPHistoryDay historyDay) {
		// The enum is passed as is, with no null check here. Handling of a null day is left to
		// VoltageCommands.
		sendBytes(VoltageCommands.queryHistoryVoltage(historyDay));
	}

	@Override
	public void queryMeasureState(CRPMeasureStateCallback measureStateCallback) {
		// The measure-state callback is registered per connection before the query is queued.
		listenerRegistry.setMeasureStateCallback(measureStateCallback);
		sendBytes(DeviceCommands.queryMeasureState());
	}

	@Override
	public void queryOtaState(CRPOtaStateCallback otaStateCallback) {
		// The OTA state callback is kept in the BootLoaderCallbacks singleton alongside the
		// bootloader callback, yet this query is queued rather than sent immediately.
		BootLoaderCallbacks.getInstance().setOtaStateCallback(otaStateCallback);
		sendBytes(DeviceCommands.queryOtaState());
	}

	@Override
	public void queryRFPower(CRPRFPowerCallback rfPowerCallback) {
		// The callback is registered first, then the RF power query is queued. sendRFPower
		// registers nothing.
		listenerRegistry.setRfPowerCallback(rfPowerCallback);
		sendBytes(DeviceCommands.queryRFPower());
	}

	@Override
	public void queryReadBookMode(CRPReadBookModeCallback readBookModeCallback) {
		// The callback is registered before the query; the setter sendReadBookMode takes none.
		listenerRegistry.setReadBookModeCallback(readBookModeCallback);
		sendBytes(ReadBookCommands.queryReadBookMode());
	}

	@Override
	public void queryRealTimeBattery() {
		// Builds and queues a packet, whereas queryBattery delegates to the data manager.
		sendBytes(DeviceCommands.queryRealTimeBattery());
	}

	@Override
	public void queryRemoteControlDetails() {
		// Two packets are queued in a fixed order: state first, then type.
		sendBytes(RemoteControlCommands.queryRemoteControlState());
		sendBytes(RemoteControlCommands.queryRemoteControlType());
	}

	@Override
	public void queryRestartCount(CRPRestartCountCallback restartCountCallback) {
		// The restart-count callback is stored per connection before the diagnostic query is
		// queued.
		listenerRegistry.setRestartCountCallback(restartCountCallback);
		sendBytes(DiagnosticCommands.queryRestartCount());
	}

	@Override
	public void querySARCalibrationState(CRPCalibrationStateCallback calibrationStateCallback) {
		// One callback covers both queued commands, the SAR query first and then the
		// light-leakage calibration query.
		listenerRegistry.setCalibrationStateCallback(calibrationStateCallback);
		sendBytes(DeviceCommands.querySARCalibrationState());
		sendBytes(DeviceCommands.queryCalibrationState());
	}

	@Override
	public void querySavedGomoreKey() {
		// Queued with no callback parameter.
		sendBytes(GomoreCommands.querySavedGomoreKey());
	}

	@Override
	public void querySendCmdCount(CRPSendCmdCountCallback sendCmdCountCallback) {
		// The callback is registered, then the diagnostic query is queued.
		listenerRegistry.setSendCmdCountCallback(sendCmdCountCallback);
		sendBytes(DiagnosticCommands.querySendCmdCount());
	}

	@Override
	public void querySettingInfo(CRPSettingCallback settingCallback) {
		listenerRegistry.setSettingCallback(settingCallback);
		// The setting callback is registered here; sendSettingInfo registers none.
		sendBytes(DeviceCommands.querySettingInfo());
	}

	@Override
	public void queryShutterState() {
		sendBytes(ShutterCommands.queryShutterState());
	}

	@Override
	public void querySleepChronotype() {
		sendBytes(SleepCommands.querySleepChronotype());
	}

	@Override
	public void querySleepDetails(int index) {
		// Queued through enqueue. querySleepInfo, with the same kind of index, uses
		// sendImmediately.
		sendBytes(SleepCommands.querySleepDetails(index));
	}

	@Override
	public void querySleepInfo(int index) {
		// The index goes unchecked to the builder and is sent with sendImmediately rather than
		// being queued.
		commandQueue.sendImmediately(SleepCommands.querySleepInfo(index));
	}

	@Override
	public void querySleepState() {
		// Two packets are queued in order: sleep state first, then its details.
		sendBytes(SleepCommands.querySleepState());
		sendBytes(SleepCommands.querySleepStateDetails());
	}

	@Override
	public void querySosState(CRPSosStateCallback sosStateCallback) {
		// The SOS callback is registered before the query; enableSos registers none.
		listenerRegistry.setSosStateCallback(sosStateCallback);
		sendBytes(SosCommands.querySosState());
	}

	@Override
	public void querySupportBloodOxygenType() {
		sendBytes(BloodOxygenCommands.querySupportBloodOxygenType());
	}

    @Override
    public void querySupportDisplayFeature() {
        sendBytes(DisplayCommands.querySupportDisplayFeature());
    }

    @Override
    public void querySupportGomore() {
        sendBytes(GomoreCommands.querySupportGomore());
    }

    @Override
	public void querySupportHardwareCheck(CRPHardwareCheckCallback hardwareCheckCallback) {
		// The callback set here is the only hardware-check callback registration in this class.
		listenerRegistry.setHardwareCheckCallback(hardwareCheckCallback);
		sendBytes(DeviceCommands.querySupportHardwareCheck());
	}

	@Override
	public void querySupportMessageList(CRPMessageCallback messageCallback) {
		// The message callback is registered before the supported-message list query is queued.
		listenerRegistry.setMessageCallback(messageCallback);
		sendBytes(MessageCommands.querySupportMessageList());
	}

	@Override
	public void querySupportTestList() {
		// The test queries here register no callback; setTestListener is the only test-related
		// registration.
		sendBytes(DiagnosticCommands.querySupportTestList());
	}

	@Override
	public void querySupportTraining() {
		sendBytes(TrainingCommands.querySupportTraining());
	}

	@Override
	public void queryTestNotWornData() {
		sendBytes(DiagnosticCommands.queryTestNotWornData());
	}

	@Override
	public void queryTestSleepData() {
		sendBytes(DiagnosticCommands.queryTestSleepData());
	}

	@Override
	public void queryTestWearState() {
		sendBytes(DiagnosticCommands.queryTestWearState());
	}

	@Override
	public void queryThreshold() {
		// Queued without a callback, like calculateThreshold and the start-threshold methods.
		sendBytes(ThresholdCommands.queryThreshold());
	}

	@Override
	public void queryTimingBloodOxygenState() {
		sendBytes(BloodOxygenCommands.queryTimingBloodOxygenState());
	}

	@Override
	public void queryTimingHeartRateState() {
		sendBytes(HeartRateCommands.queryTimingHeartRateState());
	}

	@Override
	public void queryTimingHrvState() {
		sendBytes(HrvCommands.queryTimingHrvState());
	}

	@Override
	public void queryTimingStressState() {
		sendBytes(StressCommands.queryTimingStressState());
	}

	@Override
	public void queryTimingTempState() {
		sendBytes(TempCommands.queryTimingTempState());
	}

	@Override
	public void queryTraining(int index) {
		// The index is passed unchanged and is not range-checked here.
		sendBytes(TrainingCommands.queryTraining(index));
	}

	@Override
	public void queryTrainingDayGoals() {
		sendBytes(GoalsCommands.queryTrainingDayGoals());
	}

	@Override
	public void queryTrainingState() {
		// Queued; the training listener is set separately through setTrainingListener.
		sendBytes(TrainingCommands.queryTrainingState());
	}

	@Override
	public void queryUserIdBound() {
		sendBytes(UserIdCommands.queryUserIdBound());
	}

	@Override
	public void queryVibrationLevel(CRPVibrationLevelCallback vibrationLevelCallback) {
		listenerRegistry.setVibrationLevelCallback(vibrationLevelCallback);
		// The vibration callback is registered, then the query is queued.
		sendBytes(VibrationCommands.queryVibrationLevel());
	}

	@Override
	public void readDeviceRssi() {
		// Does nothing when no GATT is held. Otherwise Android delivers the RSSI asynchronously to
		// the GATT callback, not through this method.
		BluetoothGatt bluetoothGatt = GattHolder.getInstance().getGatt();
		if (bluetoothGatt != null) {
			bluetoothGatt.readRemoteRssi();
		}
	}

	@Override
	public void removeBond() {
		// Sent with sendImmediately rather than enqueue.
		commandQueue.sendImmediately(DeviceCommands.removeBond());
	}

	@Override
	public void reset() {
		// Queued like restart; neither method registers a callback.
		sendBytes(DeviceCommands.reset());
	}

	@Override
	public void resetActivation() {
		sendBytes(ActivationCommands.resetActivation());
	}

	@Override
	public void restart() {
		sendBytes(DeviceCommands.restart());
	}

	@Override
	public void sendActivityReminder(CRPActivityReminderInfo activityReminderInfo) {
		// The info object goes unchanged to the builder, with no null check here.
		sendBytes(ActivityReminderCommands.sendActivityReminder(activityReminderInfo));
	}

    @Override
    public void sendAlarm(CRPAlarmInfo alarmInfo) {
        sendBytes(AlarmCommands.sendAlarm(alarmInfo));
    }

    @Override
    public void sendAutoLock(byte autoLockTime) {
        // The byte value is forwarded without range checks.
        sendBytes(DisplayCommands.sendAutoLock(autoLockTime));
    }

    @Override
	public void sendBindingReminder() {
		sendBytes(DeviceCommands.sendBindingReminder());
	}

    @Override
    public void sendBrightness(byte brightness) {
        // The brightness byte is forwarded unchecked.
        sendBytes(DisplayCommands.sendBrightness(brightness));
	}

	@Override
	public void sendDailyGoals(CRPDailyGoalsInfo dailyGoalsInfo) {
		sendBytes(GoalsCommands.sendDailyGoals(dailyGoalsInfo));
	}

	@Override
	public void sendDeviceInfo(String version, String hash, CRPDeviceInfoCallback deviceInfoCallback) {
		// The version and hash strings go to the builder. The callback shares its slot with
		// queryDeviceInfo and clearDeviceInfo.
		listenerRegistry.setDeviceInfoCallback(deviceInfoCallback);
		sendBytes(DeviceCommands.sendDeviceInfo(version, hash));
	}

	@Override
	public void sendDisplayFeature(List<CRPDisplayFeature> displayFeatureList) {
        // A null or empty list returns before any packet is built, so nothing is queued. For
        // example, an empty list sends nothing at all.
        if (displayFeatureList == null || displayFeatureList.isEmpty()) {
            return;
        }

        sendBytes(DisplayCommands.sendDisplayFeature(displayFeatureList));
	}

	@Override
	public void sendGoalsComplete(byte goalsType) {
		sendBytes(GoalsCommands.sendGoalsComplete(goalsType));
	}

    @Override
    public void sendGomoreKey(String userKey) {
        sendBytes(GomoreCommands.sendGomoreKey(userKey));
    }

    @Override
	public void sendHeartRateAlert(boolean enable, byte threshold) {
		// The flag and threshold byte are passed together in one packet, whether enabling or
		// disabling.
		sendBytes(HeartRateAlertCommands.sendHeartRateAlert(enable, threshold));
	}

	@Override
	public void sendMessage(byte messageType) {
		// Message notifications use sendImmediately rather than enqueue.
		commandQueue.sendImmediately(MessageCommands.sendMessage(messageType));
	}

	@Override
	public void sendRFPower(CRPRFPower rfPower) {
		sendBytes(DeviceCommands.sendRFPower(rfPower));
	}

	@Override
	public void sendReadBookMode(CRPReadBookMode readBookMode) {
		sendBytes(ReadBookCommands.sendReadBookMode(readBookMode));
	}

	@Override
	public void sendRemoteControlState(boolean enable,
			CRPRemoteControlStateCallback remoteControlStateCallback) {
		// This callback is held by the CommandQueue, not the dispatcher. Two packets then follow
		// with sendImmediately in fixed order: state first, then enable. Both carry the same flag.
		commandQueue.setRemoteControlStateCallback(remoteControlStateCallback);
		commandQueue.sendImmediately(RemoteControlCommands.sendRemoteControlState(enable));
		commandQueue.sendImmediately(RemoteControlCommands.sendRemoteControlEnable(enable));
	}

	@Override
	public void sendRemoteControlType(CRPRemoteControlType remoteControlType) {
		sendBytes(RemoteControlCommands.sendRemoteControlType(remoteControlType));
	}

	@Override
	public void sendScreenResolution(int width, int height) {
		// Width and height are forwarded unchecked.
		sendBytes(RemoteControlCommands.sendScreenResolution(width, height));
	}

	@Override
	public void sendSettingInfo(CRPSettingInfo settingInfo) {
		sendBytes(DeviceCommands.sendSettingInfo(settingInfo));
	}

	@Override
	public void sendSleepEnd() {
		// Queued with no arguments.
		sendBytes(SleepCommands.sendSleepEnd());
	}

	@Override
	public void sendTrainingDayGoals(CRPTrainingDayGoalsInfo trainingDayGoalsInfo) {
		sendBytes(GoalsCommands.sendTrainingDayGoals(trainingDayGoalsInfo));
	}

	@Override
	public void sendTrainingGoalsComplete(byte goalsType) {
		sendBytes(TrainingCommands.sendTrainingGoalsComplete(goalsType));
	}

	@Override
	public void sendTrainingState(CRPTrainingState trainingState, CRPTrainingGoalsInfo trainingGoalsInfo) {
		// Uses the same builder as startTraining, but converts the enum with getValue() and sends
		// with sendImmediately. A null trainingState throws NullPointerException before anything
		// is sent.
		commandQueue.sendImmediately(TrainingCommands.sendTraining(trainingState.getValue(), trainingGoalsInfo));
	}

	@Override
	public void sendUserInfo(CRPUserInfo userInfo) {
		sendBytes(UserInfoCommands.sendUserInfo(userInfo));
	}

	@Override
	public void sendVibrationLevel(CRPVibrationLevel vibrationLevel) {
		sendBytes(VibrationCommands.sendVibrationLevel(vibrationLevel));
	}

	@Override
    public void setActionDetailsListener(CRPActionDetailsListener actionDetailsListener) {
		listenerRegistry.setActionDetailsListener(actionDetailsListener);
	}

	@Override
	public void setActivityReminderListener(CRPActivityReminderListener activityReminderListener) {
		listenerRegistry.setActivityReminderListener(activityReminderListener);
	}

	@Override
	public void setBatteryListener(CRPBatteryListener batteryListener) {
		// Stored in the BatteryListenerRegistry singleton, so this works before attach and is not
		// tied to this connection's context.
		BatteryListenerRegistry.getInstance().setBatteryListener(batteryListener);
	}

	@Override
    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener bloodOxygenChangeListener) {
		listenerRegistry.setBloodOxygenChangeListener(bloodOxygenChangeListener);
	}

	@Override
	public void setBloodPressureListener(CRPBloodPressureChangeListener bloodPressureChangeListener) {
		listenerRegistry.setBloodPressureChangeListener(bloodPressureChangeListener);
	}

	@Override
	public void setConnectionStateListener(CRPBleConnectionStateListener connectionStateListener) {
		// Held by the connection context, not the dispatcher.
		connectionContext.setConnectionStateListener(connectionStateListener);
	}

	@Override
	public void setDeviceRssiListener(CRPDeviceRssiListener deviceRssiListener) {
		// Also held by the connection context rather than the packet dispatcher.
		connectionContext.setDeviceRssiListener(deviceRssiListener);
	}

    @Override
    public void setDisplayListener(CRPDisplayListener displayListener) {
        listenerRegistry.setDisplayListener(displayListener);
    }

    @Override
	public void setGoalsListener(CRPGoalsListener goalsListener) {
		listenerRegistry.setGoalsListener(goalsListener);
	}

	@Override
    public void setGomoreListener(CRPGomoreListener gomoreListener) {
        listenerRegistry.setGomoreListener(gomoreListener);
    }

    @Override
	public void setHeartRateChangeListener(CRPHeartRateChangeListener heartRateChangeListener) {
		listenerRegistry.setHeartRateChangeListener(heartRateChangeListener);
	}

	@Override
	public void setHrvChangeListener(CRPHrvChangeListener hrvChangeListener) {
		listenerRegistry.setHrvChangeListener(hrvChangeListener);
	}

    @Override
    public void setPhysicalStrengthListener(CRPPhysicalStrengthListener physicalStrengthListener) {
        listenerRegistry.setPhysicalStrengthListener(physicalStrengthListener);
    }

    @Override
	public void setRemoteControlDetailsListener(
			CRPRemoteControlDetailsListener remoteControlDetailsListener) {
		listenerRegistry.setRemoteControlDetailsListener(remoteControlDetailsListener);
	}

	@Override
	public void setShutterListener(CRPShutterListener shutterListener) {
		listenerRegistry.setShutterListener(shutterListener);
	}

	@Override
	public void setSleepChangeListener(CRPSleepChangeListener sleepChangeListener) {
		listenerRegistry.setSleepChangeListener(sleepChangeListener);
	}

	@Override
	public void setSleepStateListener(CRPSleepStateListener sleepStateListener) {
		listenerRegistry.setSleepStateListener(sleepStateListener);
	}

	@Override
	public void setStepsChangeListener(CRPStepsChangeListener stepsChangeListener) {
		// The same listener reference is given to both the dispatcher and the data manager. The
		// data manager is the object that handles queryCurrentSteps.
		listenerRegistry.setStepsChangeListener(stepsChangeListener);
		dataManager.setStepsChangeListener(stepsChangeListener);
	}

	@Override
	public void setStressChangeListener(CRPStressChangeListener stressChangeListener) {
		listenerRegistry.setStressChangeListener(stressChangeListener);
	}

	@Override
	public void setTempChangeListener(CRPTempChangeListener tempChangeListener) {
		listenerRegistry.setTempChangeListener(tempChangeListener);
	}

	@Override
	public void setTestListener(CRPTestListener testListener) {
		listenerRegistry.setTestListener(testListener);
	}

	@Override
	public void setThresholdChangeListener(CRPThresholdChangeListener thresholdChangeListener) {
		listenerRegistry.setThresholdChangeListener(thresholdChangeListener);
	}

	@Override
	public void setTrainingListener(CRPTrainingChangeListener trainingListener) {
		// The interface method name differs from the dispatcher setter it calls,
		// setTrainingChangeListener.
		listenerRegistry.setTrainingChangeListener(trainingListener);
	}

	@Override
	public void setUserIdBoundListener(CRPUserIdBoundListener userIdBoundListener) {
		listenerRegistry.setUserIdBoundListener(userIdBoundListener);
	}

	@Override
	public void setVoltageListener(CRPDeviceVoltageListener deviceVoltageListener) {
		// Named setVoltageListener here, but stored through the dispatcher's
		// setDeviceVoltageListener.
		listenerRegistry.setDeviceVoltageListener(deviceVoltageListener);
	}

	@Override
    public void setWearStateChangeListener(CRPWearStateChangeListener wearStateChangeListener) {
		listenerRegistry.setWearStateChangeListener(wearStateChangeListener);
	}

	@Override
	public void shutDown(CRPShutDownCallback shutDownCallback) {
		// Like remote-control state, this callback is stored in the CommandQueue before the packet
		// is sent with sendImmediately.
		commandQueue.setShutDownCallback(shutDownCallback);
		commandQueue.sendImmediately(DeviceCommands.shutDown());
	}

	@Override
	public void startActivation(CRPActivationState activationState, long activationId) {
		// The state and the long id are both encoded by the builder.
		sendBytes(ActivationCommands.startActivation(activationState, activationId));
	}

	@Override
	public void startAirThreshold() {
		sendBytes(ThresholdCommands.startAirThreshold());
	}

	@Override
	public void startFindDevice() {
		// start and stop share one builder, called with true here and false in stopFindDevice.
		// Both are sent immediately.
		commandQueue.sendImmediately(ActivationCommands.findDevice(true));
	}


	@Override
	public void startLightLeakageCalibration(CRPCalibrationCallback calibrationCallback) {
		// Light-leakage and SAR calibration both register through setCalibrationCallback before
		// queuing their start packet.
		listenerRegistry.setCalibrationCallback(calibrationCallback);
		sendBytes(DeviceCommands.startLightLeakageCalibration());
	}

	@Override
	public void startMeasureBloodOxygen() {
		// Every start and stop measurement pair below calls the same builder with true or false
		// and sends it with sendImmediately.
		commandQueue.sendImmediately(BloodOxygenCommands.measureBloodOxygen(true));
	}

	@Override
	public void startMeasureBloodPressure() {
		commandQueue.sendImmediately(BloodPressureCommands.measureBloodPressure(true));
	}

	@Override
	public void startMeasureHeartRate() {
		commandQueue.sendImmediately(HeartRateCommands.measureHeartRate(true));
	}

	@Override
	public void startMeasureHrv() {
		commandQueue.sendImmediately(HrvCommands.measureHrv(true));
	}

	@Override
	public void startMeasureStress() {
		commandQueue.sendImmediately(StressCommands.measureStress(true));
	}

	@Override
	public void startMeasureTemp() {
		commandQueue.sendImmediately(TempCommands.measureTemp(true));
	}

	@Override
	public void startOta(CRPOtaMcu otaMcu, CRPOtaListener otaListener) {
		// Without a file argument, OtaManager decides the image source; the overload below passes
		// an explicit file.
		OtaManager.getInstance().startOta(otaMcu, otaListener);
	}

	@Override
	public void startOta(CRPOtaMcu otaMcu, File file, CRPOtaListener otaListener) {
		// Delegates with the given file; the OTA never goes through the command queue.
		OtaManager.getInstance().startOta(otaMcu, file, otaListener);
	}

	@Override
	public void startSARCalibration(CRPCalibrationCallback calibrationCallback) {
		listenerRegistry.setCalibrationCallback(calibrationCallback);
		// Shares the calibration callback slot with startLightLeakageCalibration.
		sendBytes(DeviceCommands.startSARCalibration());
	}

	@Override
	public void startTest() {
		// The parser is reset before the start command is queued, so any reply to this test is
		// parsed from a cleared state.
		TestResultParser.reset();
		sendBytes(DiagnosticCommands.startTest());
	}

	@Override
    public void startTraining(byte trainingMode, CRPTrainingGoalsInfo trainingGoalsInfo) {
		// The raw mode byte is used as is and the packet is queued. sendTrainingState uses the
		// same builder with sendImmediately.
		sendBytes(TrainingCommands.sendTraining(trainingMode, trainingGoalsInfo));
	}

	@Override
	public void startWearThreshold() {
		sendBytes(ThresholdCommands.startWearThreshold());
	}

	@Override
	public void stopFindDevice() {
		// Counterpart of startFindDevice, using the false flag.
		commandQueue.sendImmediately(ActivationCommands.findDevice(false));
	}

	@Override
	public void stopMeasureBloodOxygen() {
		commandQueue.sendImmediately(BloodOxygenCommands.measureBloodOxygen(false));
	}

	@Override
	public void stopMeasureBloodPressure() {
		commandQueue.sendImmediately(BloodPressureCommands.measureBloodPressure(false));
	}

	@Override
	public void stopMeasureHeartRate() {
		commandQueue.sendImmediately(HeartRateCommands.measureHeartRate(false));
	}

	@Override
	public void stopMeasureHrv() {
		commandQueue.sendImmediately(HrvCommands.measureHrv(false));
	}

	@Override
	public void stopMeasureStress() {
		commandQueue.sendImmediately(StressCommands.measureStress(false));
	}

	@Override
	public void stopMeasureTemp() {
		commandQueue.sendImmediately(TempCommands.measureTemp(false));
	}

	@Override
	public void syncTime() {
		// Takes no arguments; TimeCommands supplies all packet content, which is then queued.
		sendBytes(TimeCommands.syncTime());
	}
}
