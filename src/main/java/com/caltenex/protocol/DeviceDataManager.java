package com.caltenex.protocol;

import com.caltenex.ble.conn.listener.CRPStepsChangeListener;
import com.caltenex.constant.GattConstants;

import java.util.UUID;

/**
 * Asks the ring for its battery level and current steps by reading their characteristics
 * (Battery Level 2A19 in the Battery service 180F; FDD1 in the vendor service FDDA) through the
 * command queue. Holds the steps listener of the connection for the steps the reads bring.
 */
public class DeviceDataManager {

    static final UUID BATTERY_SERVICE_UUID = CommandQueue.shortUuid(GattConstants.SHORT_UUID_180F);
    static final UUID BATTERY_LEVEL_UUID = CommandQueue.shortUuid(GattConstants.SHORT_UUID_2A19);
    static final UUID STEPS_UUID = CommandQueue.shortUuid(GattConstants.SHORT_UUID_FDD1);

    private volatile CRPStepsChangeListener stepsChangeListener;

    public void queryBattery() {
        CommandQueue.getInstance().read(BATTERY_SERVICE_UUID, BATTERY_LEVEL_UUID);
    }

    public void queryCurrentSteps() {
        CommandQueue.getInstance().read(CommandQueue.SERVICE_UUID, STEPS_UUID);
    }

    public void setStepsChangeListener(CRPStepsChangeListener stepsChangeListener) {
        this.stepsChangeListener = stepsChangeListener;
    }
}
