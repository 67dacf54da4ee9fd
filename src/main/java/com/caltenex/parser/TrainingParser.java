/*
 * Decodes workout payloads into beans and lists. Fixed records are read at set offsets after a
 * length check that returns null when the payload is short. Lists count only whole records through
 * Payload.records, so partial trailing bytes are dropped. Where the bean takes both, a start time
 * is passed as converted by epochMillis and as raw by rawMillis on the ring's clock.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPDailyTrainingInfo;
import com.caltenex.ble.conn.bean.CRPHistoryTrainingInfo;
import com.caltenex.ble.conn.bean.CRPTrainingInfo;
import com.caltenex.ble.conn.type.CRPTrainingState;

import java.util.ArrayList;
import java.util.List;

/**
 * Workout replies (times are local seconds u32, see Payload).
 * <ul>
 * <li>2/12, the types offered: [type…].</li>
 * <li>2/20 record 1, the list: [1] then [type][start u32] per workout.</li>
 * <li>2/20 record 5, one workout: [5][index][type][start u32][end u32][valid seconds u32]
 * [steps u32][distance m u32][kcal u16][goal type][goal value u32][bpm u8…].</li>
 * <li>2/20 record 3, a heart rate segment: [3][index][bpm u8…].</li>
 * <li>7/8, the day-long sessions: [start u32…].</li>
 * <li>7/9, one session: [index][type][start u32][end u32][steps u32][kcal u16].</li>
 * <li>1/12, the state: [state].</li>
 * </ul>
 */
public final class TrainingParser {

    /**
     * One type byte plus a 4-byte start.
     */
    private static final int LIST_RECORD = 5;
    /**
     * Bytes before the bpm list: the workout header runs through the u32 goal value, which ends at
     * index 29.
     */
    private static final int WORKOUT_HEADER = 30;
    /**
     * Bytes in one 7/9 session: the index byte through the u16 kcal at 14 and 15.
     */
    private static final int SESSION_LENGTH = 16;

    private TrainingParser() {
    }

    public static List<CRPHistoryTrainingInfo> parseHistoryTraining(byte[] value) {
        List<CRPHistoryTrainingInfo> list = new ArrayList<>();
        // Workout entries begin after the record byte at index 0; for example, 11 bytes hold 2
        // entries.
        for (int i = 0; i < Payload.records(value, 1, LIST_RECORD); i++) {
            int at = 1 + i * LIST_RECORD;
            list.add(new CRPHistoryTrainingInfo(Payload.u8(value, at), Payload.epochMillis(value, at + 1),
                    Payload.rawMillis(value, at + 1)));
        }
        return list;
    }

    public static CRPTrainingInfo parseTrainingInfo(byte[] value) {
        if (Payload.shorterThan(value, WORKOUT_HEADER)) {
            return null;
        }
        // Reads type at 2, start at 3 and end at 7 (both converted, start also raw), then valid
        // seconds at 11, steps at 15, distance at 19, kcal at 23, goal type at 25 and goal value
        // at 26. Each u32 cast to int comes out negative above Integer.MAX_VALUE.
        return new CRPTrainingInfo(Payload.u8(value, 2), Payload.epochMillis(value, 3), Payload.epochMillis(value, 7),
                Payload.rawMillis(value, 3), (int) Payload.u32(value, 11), (int) Payload.u32(value, 15),
                (int) Payload.u32(value, 19), Payload.u16(value, 23), Payload.u8(value, 25),
                (int) Payload.u32(value, 26), Payload.u8List(value, WORKOUT_HEADER));
    }

    public static List<Integer> parseTrainingSegment(byte[] value) {
        // Skips the record byte and the segment index; every byte after them is a bpm value.
        return Payload.u8List(value, 2);
    }

    public static List<Integer> parseSupportTrainingList(byte[] value) {
        return Payload.u8List(value, 0);
    }

    public static CRPDailyTrainingInfo parseDailyTraining(byte[] value) {
        if (Payload.shorterThan(value, SESSION_LENGTH)) {
            return null;
        }
        // The index byte at 0 is not read. Type is at 1, start at 2 and end at 6 (each both
        // converted and raw), steps at 10 and kcal at 14.
        return new CRPDailyTrainingInfo(Payload.u8(value, 1), Payload.epochMillis(value, 2), Payload.epochMillis(value, 6),
                Payload.rawMillis(value, 2), Payload.rawMillis(value, 6), (int) Payload.u32(value, 10),
                Payload.u16(value, 14));
    }

    public static CRPTrainingState parseTrainingState(byte[] value) {
        if (Payload.shorterThan(value, 1)) {
            return null;
        }
        // The state byte is passed as a signed byte.
        return CRPTrainingState.getInstance(value[0]);
    }

    public static List<Long> parseHistoryDailyTraining(byte[] value) {
        List<Long> list = new ArrayList<>();
        // Each u32 is a session start, converted only; a null or short payload gives an empty
        // list.
        for (int i = 0; i < Payload.records(value, 0, 4); i++) {
            list.add(Payload.epochMillis(value, i * 4));
        }
        return list;
    }
}
