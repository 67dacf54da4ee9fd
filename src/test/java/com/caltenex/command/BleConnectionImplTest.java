package com.caltenex.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.caltenex.ble.conn.bean.CRPTrainingGoalsInfo;
import com.caltenex.ble.conn.bean.CRPUserInfo;
import com.caltenex.ble.conn.listener.CRPBatteryListener;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.gatt.GattHolder;
import com.caltenex.protocol.CommandQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ring module's calls on a connection hand the right frames (FD DA, length, type, feature,
 * payload) or reads to the command queue, in the order they will go out. No GATT is held, so
 * everything waits in the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionImplTest {

    private static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private final CommandQueue queue = CommandQueue.getInstance();
    private ConnectionContext context;
    private BleConnectionImpl connection;

    @Before
    public void setUp() {
        GattHolder.getInstance().setGatt(null);
        queue.reset();
        context = new ConnectionContext();
        connection = new BleConnectionImpl();
        connection.attach(context);
    }

    @Test
    public void syncTimeSendsTheLocalClockInSeconds() {
        long before = localSeconds(System.currentTimeMillis());
        connection.syncTime();
        long after = localSeconds(System.currentTimeMillis());

        List<byte[]> frames = queue.pendingFrames();
        assertEquals(1, frames.size());
        byte[] frame = frames.get(0);
        assertEquals("FD DA 00 0A 02 01", hex(Arrays.copyOf(frame, 6)));
        long seconds = (frame[6] & 0xFFL) | (frame[7] & 0xFFL) << 8 | (frame[8] & 0xFFL) << 16
                | (frame[9] & 0xFFL) << 24;
        assertTrue(seconds >= before && seconds <= after);
    }

    @Test
    public void userInfoGoesOutInOneFrame() {
        connection.sendUserInfo(new CRPUserInfo(65, 170, 0, 30, 70));

        assertFrames(frame(2, 0, 65, 170, 0, 30, 70));
    }

    @Test
    public void batteryIsReadFromItsCharacteristicAndReachesTheListener() {
        int[] battery = {-1};
        connection.setBatteryListener(new CRPBatteryListener() {
            @Override
            public void onBattery(int level) {
                battery[0] = level;
            }

            @Override
            public void onRealTimeBattery(int batteryProgress, int batteryMv) {
            }
        });
        connection.queryBattery();

        assertEquals(List.of(uuid("2a19")), queue.pendingReads());
        assertEquals(0, queue.pendingFrames().size());
        context.getPacketDispatcher().handleCharacteristic(characteristic("2a19", 0xD7));
        assertEquals(215, battery[0]);
    }

    @Test
    public void currentStepsAreReadFromFdd1() {
        connection.queryCurrentSteps();

        assertEquals(List.of(uuid("fdd1")), queue.pendingReads());
        assertEquals(0, queue.pendingFrames().size());
    }

    @Test
    public void sleepQueriesNameTheDayAndInfoOvertakesQueuedFrames() {
        connection.queryHistorySleep(CRPHistoryDay.TODAY);
        connection.queryHistorySleep(CRPHistoryDay.YESTERDAY);
        connection.querySleepDetails(1);
        connection.querySleepInfo(2);

        assertFrames(frame(7, 6, 2), frame(2, 14, 0), frame(2, 14, 1), frame(7, 5, 1));
    }

    @Test
    public void measurementsStartAndStopAheadOfQueuedFrames() {
        connection.enableTimingHeartRate(2);
        connection.startMeasureHeartRate();
        connection.startMeasureBloodOxygen();
        connection.startMeasureStress();
        connection.startMeasureTemp();
        connection.stopMeasureHeartRate();
        connection.stopMeasureBloodOxygen();
        connection.stopMeasureStress();
        connection.stopMeasureTemp();

        assertFrames(frame(1, 9, 1), frame(1, 11, 1), frame(1, 14, 1), frame(1, 32, 1),
                frame(1, 9, 0), frame(1, 11, 0), frame(1, 14, 0), frame(1, 32, 0), frame(2, 6, 2));
    }

    @Test
    public void timingMonitorsAndHistoriesUseTheirFeatures() {
        connection.enableTimingHeartRate(2);
        connection.enableTimingBloodOxygen(5);
        connection.enableTimingHrv(10);
        connection.enableTimingStress(30);
        connection.enableTimingTemp();
        connection.disableTimingHeartRate();
        connection.disableTimingBloodOxygen();
        connection.disableTimingHrv();
        connection.disableTimingStress();
        connection.disableTimingTemp();
        connection.queryHistoryTimingHeartRate(CRPHistoryDay.TODAY);
        connection.queryHistoryTimingBloodOxygen(CRPHistoryDay.YESTERDAY);
        connection.queryHistoryTimingHrv(CRPHistoryDay.TODAY);
        connection.queryHistoryTimingStress(CRPHistoryDay.YESTERDAY);
        connection.queryHistoryTemp(CRPHistoryDay.TODAY);

        assertFrames(frame(2, 6, 2), frame(2, 8, 5), frame(2, 7, 10), frame(2, 45, 30), frame(2, 21, 1),
                frame(2, 6, 0), frame(2, 8, 0), frame(2, 7, 0), frame(2, 45, 0), frame(2, 21, 0),
                frame(2, 15, 0, 0), frame(2, 17, 1, 0), frame(2, 16, 0, 0), frame(2, 47, 1, 0),
                frame(2, 22, 0, 0));
    }

    @Test
    public void goMoreQueriesAskForSupportKeyAndEuid() {
        connection.querySupportGomore();
        connection.querySavedGomoreKey();
        connection.queryGomoreEUID();

        assertFrames(frame(7, 0), frame(7, 1), frame(7, 2));
    }

    @Test
    public void workoutQueriesAndControlsGoOutAndAStateChangeGoesFirst() {
        CRPTrainingGoalsInfo noGoal = new CRPTrainingGoalsInfo(CRPGoalsType.NOT_GOALS, 0);
        connection.querySupportTraining();
        connection.queryHistoryTraining();
        connection.queryTraining(3);
        connection.queryHistoryDailyTraining();
        connection.queryDailyTraining(2);
        connection.queryTrainingState();
        connection.startTraining((byte) 4, noGoal);
        connection.sendTrainingState(CRPTrainingState.PAUSE, noGoal);

        int goal = CRPGoalsType.NOT_GOALS.getValue();
        assertFrames(frame(1, 12, CRPTrainingState.PAUSE.getValue(), goal, 0, 0, 0, 0),
                frame(2, 12), frame(2, 20, 1), frame(2, 20, 5, 3), frame(7, 8), frame(7, 9, 2),
                frame(1, 12), frame(1, 12, 4, goal, 0, 0, 0, 0));
    }

    private void assertFrames(byte[]... expected) {
        List<String> want = new ArrayList<>();
        for (byte[] frame : expected) {
            want.add(hex(frame));
        }
        List<String> got = new ArrayList<>();
        for (byte[] frame : queue.pendingFrames()) {
            got.add(hex(frame));
        }
        assertEquals(want, got);
    }

    private static byte[] frame(int type, int feature, int... payload) {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) 0xFD;
        frame[1] = (byte) 0xDA;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        frame[4] = (byte) type;
        frame[5] = (byte) feature;
        for (int i = 0; i < payload.length; i++) {
            frame[6 + i] = (byte) payload[i];
        }
        return frame;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(builder.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    private static long localSeconds(long epochMillis) {
        return (epochMillis + TimeZone.getDefault().getOffset(epochMillis)) / 1000L;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + BASE_UUID);
    }

    private static BluetoothGattCharacteristic characteristic(String shortUuid, int... value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        characteristic.setValue(bytes);
        return characteristic;
    }
}
