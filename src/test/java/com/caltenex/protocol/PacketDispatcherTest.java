/*
 * Feeds hand-built ring frames straight to a PacketDispatcher, with no connection, and checks what
 * each registered listener receives. setUp installs a proxy recorder for every listener interface,
 * a lambda for the firmware version, and the battery listener through its registry, so every
 * callback lands in calls and lastArgs. Tests write frames in hex. frame and feed split each frame
 * into 20-byte chunks, and notify wraps every chunk in a characteristic whose 16-bit id is
 * expanded to the Bluetooth base UUID. Assertions read the latest arguments for each callback
 * name, so earlier calls to the same callback are overwritten.
 */
package com.caltenex.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.caltenex.battery.BatteryListenerRegistry;
import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistorySleepTimeInfo;
import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPSleepDetailsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;
import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;
import com.caltenex.ble.conn.bean.CRPTrainingGoalsInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.listener.CRPBatteryListener;
import com.caltenex.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.caltenex.ble.conn.listener.CRPBloodPressureChangeListener;
import com.caltenex.ble.conn.listener.CRPGomoreListener;
import com.caltenex.ble.conn.listener.CRPHeartRateChangeListener;
import com.caltenex.ble.conn.listener.CRPHrvChangeListener;
import com.caltenex.ble.conn.listener.CRPSleepChangeListener;
import com.caltenex.ble.conn.listener.CRPStepsChangeListener;
import com.caltenex.ble.conn.listener.CRPStressChangeListener;
import com.caltenex.ble.conn.listener.CRPTempChangeListener;
import com.caltenex.ble.conn.listener.CRPTrainingChangeListener;
import com.caltenex.ble.conn.listener.CRPWearStateChangeListener;
import com.caltenex.ble.conn.type.CRPGoalsType;
import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.ble.conn.type.CRPTempType;
import com.caltenex.ble.conn.type.CRPTrainingState;
import com.caltenex.command.TimeCommands;
import com.caltenex.packet.HeartRateCommands;
import com.caltenex.packet.SleepCommands;
import com.caltenex.packet.TrainingCommands;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PacketDispatcher takes the ring's notifications as the GATT callback hands them on, reassembles
 * the FD DA frames (cut into 20-byte chunks here, as at the default MTU) and calls the listeners
 * the ring module sets with the values the parsers read. Listeners are recorders: each call is
 * kept by method name with its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDispatcherTest {

    /**
     * Chunk size used by feed: a frame of up to 20 bytes arrives in one notification, and longer
     * frames are split.
     */
    private static final int CHUNK = 20;

    private PacketDispatcher dispatcher;
    /**
     * Callback names in call order, for the checks on order and on nothing having been called.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Keeps only the most recent argument array per callback name; a second call replaces the
     * first.
     */
    private final Map<String, Object[]> lastArgs = new HashMap<>();

    @Before
    public void setUp() {
        dispatcher = new PacketDispatcher();
        dispatcher.setHeartRateChangeListener(recorder(CRPHeartRateChangeListener.class));
        dispatcher.setBloodOxygenChangeListener(recorder(CRPBloodOxygenChangeListener.class));
        dispatcher.setHrvChangeListener(recorder(CRPHrvChangeListener.class));
        dispatcher.setStressChangeListener(recorder(CRPStressChangeListener.class));
        dispatcher.setTempChangeListener(recorder(CRPTempChangeListener.class));
        dispatcher.setStepsChangeListener(recorder(CRPStepsChangeListener.class));
        dispatcher.setSleepChangeListener(recorder(CRPSleepChangeListener.class));
        dispatcher.setTrainingChangeListener(recorder(CRPTrainingChangeListener.class));
        dispatcher.setWearStateChangeListener(recorder(CRPWearStateChangeListener.class));
        dispatcher.setGomoreListener(recorder(CRPGomoreListener.class));
        dispatcher.setBloodPressureChangeListener(recorder(CRPBloodPressureChangeListener.class));
        dispatcher.setFirmwareVersionCallback(version -> record("onVersion", version));
        // The battery listener is set through the shared registry rather than on this dispatcher.
        BatteryListenerRegistry.getInstance().setBatteryListener(recorder(CRPBatteryListener.class));
    }

    @Test
    public void measurementResultsReachTheirListeners() {
        // Single-byte results, traced through the asserts below: 0x4C = 76 bpm, 0x61 = 97, 0x23 =
        // 35, 0x32 = 50.
        frame("FD DA 00 07 01 09 4C");
        frame("FD DA 00 07 01 0B 61");
        frame("FD DA 00 07 01 0E 23");
        frame("FD DA 00 07 01 0A 32");
        // Temperature is two little-endian bytes in tenths: 6D 01 = 0x016D = 365, which reads as
        // 36.5.
        frame("FD DA 00 08 01 20 6D 01");
        // Blood pressure is one byte each: 0x78 = 120 and 0x50 = 80.
        frame("FD DA 00 08 01 19 78 50");

        assertEquals(76, arg("onHeartRate", 0));
        assertEquals(97, arg("onBloodOxygen", 0));
        assertEquals(35, arg("onStressChange", 0));
        assertEquals(50, arg("onHrv", 0));
        assertEquals(36.5f, (float) arg("onMeasureComplete", 0), 0.001f);
        assertEquals(Arrays.asList(120, 80), Arrays.asList(lastArgs.get("onBloodPressureChange")));
    }

    @Test
    public void timedSeriesAndIntervalsAreDecoded() {
        // 51 bytes: three notifications; today, start minute 0, every 2 minutes, 40 x 70 bpm.
        frame("FD DA 00 33 02 0F 00 00 00 00 02" + " 46".repeat(40));
        CRPHeartRateInfo heartRate = (CRPHeartRateInfo) arg("onTimingHeartRate", 0);
        assertEquals(CRPHistoryDay.TODAY, heartRate.getHistoryDay());
        // Start minute 0 of today must come back as today's local midnight in milliseconds.
        assertEquals(midnight(0), heartRate.getStartTime());
        assertEquals(2, heartRate.getTimeInterval());
        assertEquals(Collections.nCopies(40, 70), heartRate.getHrList());

        // Day byte 01 selects yesterday; the values 61 00 60 give 97, 0, 96, so a zero sample is
        // kept in the list.
        frame("FD DA 00 0E 02 11 01 00 00 00 05 61 00 60");
        CRPTimingBloodOxygenInfo spo2 = (CRPTimingBloodOxygenInfo) arg("onTimingBloodOxygen", 0);
        assertEquals(CRPHistoryDay.YESTERDAY, spo2.getHistoryDay());
        assertEquals(Arrays.asList(97, 0, 96), spo2.getList());
        frame("FD DA 00 0D 02 10 00 00 3C 00 05 2D 30");
        assertEquals(Arrays.asList(45, 48), ((CRPTimingHrvInfo) arg("onTimingHrv", 0)).getHrvList());
        // FA comes back as 250, so each stress value is read unsigned.
        frame("FD DA 00 0D 02 2F 00 00 00 00 1E 14 FA");
        assertEquals(Arrays.asList(20, 250), ((CRPTimingStressInfo) arg("onTimingStress", 0)).getList());
        // Temperatures here are also two-byte little-endian tenths: 6D 01 = 365 and 6E 01 = 366.
        frame("FD DA 00 0F 02 16 00 00 00 00 1E 6D 01 6E 01");
        assertEquals(Arrays.asList(36.5f, 36.6f), ((CRPHistoryTempInfo) arg("onHistoryTempChange", 0)).getTempList());

        // Two features, 02/06 and 02/2D, both report through onTimingInterval.
        frame("FD DA 00 07 02 06 05");
        assertEquals(5, arg("onTimingInterval", 0));
        frame("FD DA 00 07 02 2D 0F");
        assertEquals(15, arg("onTimingInterval", 0));
        // 0A gives the value 10 and 00 selects SLEEP_TEMP.
        frame("FD DA 00 08 02 15 0A 00");
        assertEquals(Arrays.asList(CRPTempType.SLEEP_TEMP, 10), Arrays.asList(lastArgs.get("onTimingState")));
    }

    @Test
    public void sleepRepliesGiveStagesAndTotals() {
        // Yesterday: light 23:00-23:59, deep 23:59-07:00 (past midnight: its end is given past 1440).
        frame("FD DA 00 11 02 0E 01 01 64 05 9F 05 02 9F 05 A4 01");
        assertEquals(CRPHistoryDay.YESTERDAY, arg("onHistorySleepChange", 0));
        CRPSleepInfo night = (CRPSleepInfo) arg("onHistorySleepChange", 1);
        assertEquals(480, night.getTotalTime());
        assertEquals(59, night.getLightTime());
        assertEquals(421, night.getDeepTime());
        assertEquals(0, night.getRemTime());
        CRPSleepInfo.DetailBean deep = night.getDetails().get(1);
        assertEquals(Arrays.asList(2, 1439, 1440 + 420, 421),
                Arrays.asList(deep.getType(), deep.getStartTime(), deep.getEndTime(), deep.getTotalTime()));

        // One night by list index: the same records after the index; REM and awake counted apart.
        frame("FD DA 00 11 07 06 00 03 00 00 1E 00 00 1E 00 28 00");
        CRPSleepInfo byIndex = (CRPSleepInfo) arg("onSleepInfo", 0);
        assertEquals(30, byIndex.getTotalTime());
        assertEquals(30, byIndex.getRemTime());
        assertEquals(10, byIndex.getAwakeTime());

        // Two little-endian second counts, 0x0E10 = 3600 and 0x1C20 = 7200. They are kept raw in
        // ms and also passed through convertTimestamp.
        frame("FD DA 00 0E 07 04 10 0E 00 00 20 1C 00 00");
        List<?> list = (List<?>) arg("onHistorySleepListChange", 0);
        assertEquals(TimeCommands.convertTimestamp(3600_000L), ((CRPHistorySleepTimeInfo) list.get(0)).getTime());
        assertEquals(7200_000L, ((CRPHistorySleepTimeInfo) list.get(1)).getRawTime());

        // A span from 0 to 7200 seconds gives 120 minutes of sleep time.
        frame("FD DA 00 10 07 05 03 01 00 00 00 00 20 1C 00 00");
        CRPSleepDetailsInfo details = (CRPSleepDetailsInfo) arg("onSleepDetails", 0);
        assertEquals(120f, details.getSleepTime(), 0.001f);
        assertEquals(7200_000L, details.getRawEndTime());
    }

    @Test
    public void characteristicsWithoutFramesCarryStepsHeartRateAndBattery() {
        // Three 3-byte little-endian counts: 0x001472 = 5234 steps, 0x000F3C = 3900 distance,
        // 0x0000D2 = 210 calories.
        notify("fdd1", bytes("72 14 00 3C 0F 00 D2 00 00"));
        CRPStepsInfo steps = (CRPStepsInfo) arg("onCurrentSteps", 0);
        assertEquals(Arrays.asList(5234, 3900, 210), Arrays.asList(steps.getSteps(), steps.getDistance(), steps.getCalories()));
        // An empty value still calls the listener, with zero steps.
        notify("fdd1", new byte[0]);
        assertEquals(0, ((CRPStepsInfo) arg("onCurrentSteps", 0)).getSteps());

        // 2A37 uses a flags byte followed by the rate; 0x48 = 72.
        notify("2a37", bytes("00 48"));
        assertEquals(72, arg("onRealtimeHeartRate", 0));
        notify("2a37", bytes("00 4A 00 04"));
        assertEquals(74, arg("onRealtimeHeartRate", 0));
        notify("2a37", bytes("00 50 01 00"));
        // The value 00 50 01 00 is not passed on, so the last reading stays at 74.
        assertEquals(74, arg("onRealtimeHeartRate", 0));

        // 2A19 carries a single battery byte: 0x57 = 87.
        notify("2a19", bytes("57"));
        assertEquals(87, arg("onBattery", 0));
        // 0x50 = 80, then 2C 01 read little-endian as 300.
        frame("FD DA 00 09 03 06 50 2C 01");
        assertEquals(Arrays.asList(80, 300), Arrays.asList(lastArgs.get("onRealTimeBattery")));
    }

    @Test
    public void deviceAndGomoreRepliesAreDecoded() {
        // The version payload is ASCII text, and the bytes become "1.2.3".
        frame("FD DA 00 0B 03 03 31 2E 32 2E 33");
        assertEquals("1.2.3", arg("onVersion", 0));
        frame("FD DA 00 07 03 07 01");
        assertEquals(true, arg("onWearStateChange", 0));
        frame("FD DA 00 08 07 00 01 02");
        assertEquals(Arrays.asList(true, 2), Arrays.asList(lastArgs.get("onSupportGomore")));
        frame("FD DA 00 07 07 01 00");
        assertEquals(false, arg("onSavedKey", 0));
        // The id bytes come back as upper-case hex text.
        frame("FD DA 00 08 07 02 AB 01");
        assertEquals("AB01", arg("onEUID", 0));
    }

    @Test
    public void historiesTheModuleLogsAreDecoded() {
        // Each record is a little-endian second count and one value: 3600 s with 0x28, then 7200 s
        // with 0x3C = 60.
        frame("FD DA 00 10 02 19 10 0E 00 00 28 20 1C 00 00 3C");
        List<?> stress = (List<?>) arg("onHistoryStressChange", 0);
        assertEquals(60, ((CRPHistoryStressInfo) stress.get(1)).getStress());
        frame("FD DA 00 0B 02 09 10 0E 00 00 48");
        assertEquals(1, ((List<?>) arg("onHistoryHeartRate", 0)).size());
        // Day byte 01, then the same 3-byte step layout that FDD1 uses.
        frame("FD DA 00 10 02 0D 01 72 14 00 3C 0F 00 D2 00 00");
        assertEquals(CRPHistoryDay.YESTERDAY, arg("onHistorySteps", 0));
        assertEquals(5234, ((CRPStepsInfo) arg("onHistorySteps", 1)).getSteps());
    }

    @Test
    public void workoutRepliesAreDecoded() {
        // The supported list is the payload bytes as ints, in order.
        frame("FD DA 00 09 02 0C 00 05 07");
        assertEquals(Arrays.asList(0, 5, 7), arg("onSupportTrainingList", 0));

        // After 01, each record is a type byte and a little-endian second count: type 5 at 3600 s,
        // then type 7 at 7200 s.
        frame("FD DA 00 11 02 14 01 05 10 0E 00 00 07 20 1C 00 00");
        List<?> history = (List<?>) arg("onHistoryTrainingChange", 0);
        CRPHistoryTrainingInfo first = (CRPHistoryTrainingInfo) history.get(0);
        assertEquals(Arrays.asList(5, 3600_000L, TimeCommands.convertTimestamp(3600_000L)),
                Arrays.asList(first.getType(), first.getRawTime(), first.getStartTime()));
        assertEquals(7, ((CRPHistoryTrainingInfo) history.get(1)).getType());

        // Record 5 of workout 0: type 5, 01:00-02:00, 3000 s valid, 4000 steps, 3200 m, 250 kcal,
        // no goal, then two bpm values.
        frame("FD DA 00 26 02 14 05 00 05 10 0E 00 00 20 1C 00 00 B8 0B 00 00 A0 0F 00 00"
                + " 80 0C 00 00 FA 00 00 00 00 00 00 5A 5F");
        CRPTrainingInfo workout = (CRPTrainingInfo) arg("onTrainingChange", 0);
        assertEquals(Arrays.asList(5, 3000, 4000, 3200, 250, 0, 0, Arrays.asList(90, 95)),
                Arrays.asList(workout.getType(), workout.getValidTime(), workout.getSteps(), workout.getDistance(),
                        workout.getCalories(), workout.getGoalType(), workout.getGoalValue(), workout.getHrList()));
        assertEquals(TimeCommands.convertTimestamp(7200_000L), workout.getEndTime());
        assertEquals(3600_000L, workout.getRawStartTime());

        frame("FD DA 00 0E 07 08 10 0E 00 00 20 1C 00 00");
        assertEquals(Arrays.asList(TimeCommands.convertTimestamp(3600_000L), TimeCommands.convertTimestamp(7200_000L)),
                arg("onHistoryDailyTrainingChange", 0));
        // E8 03 00 00 = 1000 steps and 2D 00 = 45 calories, with end date 7200 s kept raw in ms.
        frame("FD DA 00 16 07 09 00 02 10 0E 00 00 20 1C 00 00 E8 03 00 00 2D 00");
        CRPDailyTrainingInfo daily = (CRPDailyTrainingInfo) arg("onDailyTrainingChange", 0);
        assertEquals(Arrays.asList(2, 1000, 45, 7200_000L),
                Arrays.asList(daily.getType(), daily.getSteps(), daily.getCalories(), daily.getRawEndDate()));

        frame("FD DA 00 07 01 0C 02");
        assertEquals(CRPTrainingState.PAUSE, arg("onTrainingState", 0));
        // On 02/17 the first byte (3) is passed before the state, and 04 reads as END.
        frame("FD DA 00 08 02 17 03 04");
        assertEquals(Arrays.asList(3, CRPTrainingState.END), Arrays.asList(lastArgs.get("onTrainingState")));
    }

    @Test
    public void strayShortAndUnknownFramesArePassedOver() {
        frame("FD DA 00 07 01 09 4C");
        // Forgets the heart-rate call so the next checks see only what the stray input causes.
        calls.clear();
        // A chunk with no frame under way does not bring the last frame back.
        notify("fdd3", bytes("01 02 03"));
        notify("fdd3", bytes("FD DA"));
        // A length below the 6-byte header, a series too short for its header, an unknown type.
        frame("FD DA 00 05 01 09");
        frame("FD DA 00 09 02 0F 00 00 00");
        frame("FD DA 00 07 08 01 01");
        assertEquals(Collections.emptyList(), calls);

        // A frame cut in two is dispatched once, when its last chunk is in; the next one follows.
        notify("fdd3", bytes("FD DA 00 0B 03 03 31 2E"));
        assertEquals(Collections.emptyList(), calls);
        notify("fdd3", bytes("30 2E 39"));
        // This arrives right after the joined frame and must decode on its own, as the expected
        // call order shows.
        frame("FD DA 00 07 01 09 4D");
        assertEquals(Arrays.asList("onVersion", "onHeartRate"), calls);
        assertEquals("1.0.9", arg("onVersion", 0));
    }

    @Test
    public void buildersSpeakTheFormatTheDispatcherDecodes() {
        // A query carries the type and feature of its reply.
        assertEquals("FD DA 00 08 02 0F 00 00", hex(HeartRateCommands.queryHistoryTimingHeartRate((byte) 0, (byte) 0)));
        assertEquals("FD DA 00 07 02 0E 01", hex(SleepCommands.queryHistorySleep(CRPHistoryDay.YESTERDAY)));

        // A state sent on 1/12 reads back as that state.
        feed(TrainingCommands.sendTraining(CRPTrainingState.PAUSE.getValue(),
                new CRPTrainingGoalsInfo(CRPGoalsType.NOT_GOALS, 0)));
        assertEquals(CRPTrainingState.PAUSE, arg("onTrainingState", 0));

        // The clock goes out as local seconds; convertTimestamp turns them back into now.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            // Truncated to whole seconds, because the frame carries only seconds.
            long before = System.currentTimeMillis() / 1000L * 1000L;
            byte[] sync = com.caltenex.packet.TimeCommands.syncTime();
            long after = System.currentTimeMillis();
            // Bytes 6 to 9 of the sync frame hold the seconds little-endian, right after the
            // 6-byte header.
            long seconds = (sync[6] & 0xFFL) | (sync[7] & 0xFFL) << 8 | (sync[8] & 0xFFL) << 16 | (sync[9] & 0xFFL) << 24;
            long now = TimeCommands.convertTimestamp(seconds * 1000L);
            assertTrue(now >= before && now <= after);
            // The sent seconds run eight hours ahead of UTC in that zone, which shows they are
            // local time.
            assertEquals(8 * 3600L, seconds - now / 1000L);
        } finally {
            // Restores the JVM-wide default zone so that later tests are not shifted.
            TimeZone.setDefault(zone);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            record(method.getName(), args);
            return null;
        });
    }

    private void record(String name, Object... args) {
        calls.add(name);
        lastArgs.put(name, args);
    }

    private Object arg(String name, int index) {
        Object[] args = lastArgs.get(name);
        // Fails with the callback's name instead of a NullPointerException when the callback never
        // fired.
        assertTrue(name + " not called", args != null);
        return args[index];
    }

    /**
     * Local midnight daysBack days ago, in the JVM default time zone.
     */
    private static long midnight(int daysBack) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        return cal.getTimeInMillis();
    }

    /** A frame from the ring on FDD3, cut into chunks of 20 bytes. */
    private void frame(String hex) {
        feed(bytes(hex));
    }

    private void feed(byte[] frame) {
        // A 51-byte frame gives chunks starting at 0, 20 and 40, the last one 11 bytes long.
        for (int from = 0; from < frame.length; from += CHUNK) {
            notify("fdd3", Arrays.copyOfRange(frame, from, Math.min(frame.length, from + CHUNK)));
        }
    }

    private void notify(String shortUuid, byte[] value) {
        // Expands the 16-bit id into the Bluetooth base UUID, for example fdd3 becomes
        // 0000fdd3-0000-1000-8000-00805f9b34fb.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        dispatcher.handleCharacteristic(characteristic);
    }

    private static byte[] bytes(String hex) {
        // Splits on runs of spaces and parses each part as base 16; the cast narrows it, so "FA"
        // becomes the byte -6.
        String[] parts = hex.trim().split(" +");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Masks the byte so that negative values print as two digits rather than FFFFFFxx.
            out.append(out.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }
}
