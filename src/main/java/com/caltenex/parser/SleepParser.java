/*
 * Decodes sleep payloads into beans. parseSleepInfo walks a night's stage records in order: it
 * places each start on a running minute timeline that continues past midnight and sums the minutes
 * of each stage. The other methods read fixed-width records, using epochMillis for converted
 * moments and rawMillis for the ring's own clock.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistorySleepTimeInfo;
import com.caltenex.ble.conn.bean.CRPSleepChronotypeInfo;
import com.caltenex.ble.conn.bean.CRPSleepDetailsInfo;
import com.caltenex.ble.conn.bean.CRPSleepInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Sleep replies.
 * <ul>
 * <li>2/14 and 7/6, one night: [day or list index] then 5-byte stage records
 * [stage][start minute of the day u16][end minute of the day u16]; stage 0 awake, 1 light,
 * 2 deep, 3 REM. A record that ends before it starts runs past midnight.</li>
 * <li>7/4, the nights held: [start seconds u32…].</li>
 * <li>7/5, one night's record: [id][type][start seconds u32][end seconds u32].</li>
 * <li>7/7, the chronotype: [kind][bedtime minute u16][wake minute u16].</li>
 * </ul>
 */
public final class SleepParser {

    /**
     * Bytes in one stage record: the stage, a start u16 and an end u16.
     */
    private static final int STAGE_RECORD = 5;
    private static final int MINUTES_PER_DAY = 24 * 60;

    private SleepParser() {
    }

    /** Never null: a payload without records gives a night of 0 minutes. */
    public static CRPSleepInfo parseSleepInfo(byte[] value) {
        // Indexed by stage 0 to 3; a record with another stage still goes into details but adds to
        // no sum.
        int[] minutesByStage = new int[4];
        List<CRPSleepInfo.DetailBean> details = new ArrayList<>();
        int day = 0;
        // Starts at -1 so the first record can never look like a wrap past midnight.
        int previousStart = -1;
        // Records start after the leading byte, at index 1.
        for (int i = 0; i < Payload.records(value, 1, STAGE_RECORD); i++) {
            int at = 1 + i * STAGE_RECORD;
            int stage = Payload.u8(value, at);
            int start = Payload.u16(value, at + 1);
            int end = Payload.u16(value, at + 3);
            // A record that wraps counts through midnight: start 1430 and end 30 give 30 + 1440 -
            // 1430 = 40 minutes.
            int minutes = end >= start ? end - start : end + MINUTES_PER_DAY - start;
            // A start earlier than the previous one means the night has passed midnight, so this
            // start and every later one move one day on; for example, a start of 10 after 1430
            // becomes 1450.
            if (start + day < previousStart) {
                day += MINUTES_PER_DAY;
            }
            start += day;
            previousStart = start;
            // The end is the start plus the duration, so it stays after the start on the running
            // timeline, even past midnight.
            end = start + minutes;
            if (stage < minutesByStage.length) {
                minutesByStage[stage] += minutes;
            }
            details.add(new CRPSleepInfo.DetailBean(stage, start, end, minutes));
        }
        // Awake minutes (stage 0) are left out of the total.
        int total = minutesByStage[1] + minutesByStage[2] + minutesByStage[3];
        // Stage 2 is passed before stage 1, then stage 3 and stage 0, and the raw payload is
        // passed along too.
        return new CRPSleepInfo(total, minutesByStage[2], minutesByStage[1], minutesByStage[3],
                minutesByStage[0], details, value);
    }

    public static List<CRPHistorySleepTimeInfo> parseHistorySleepList(byte[] value) {
        List<CRPHistorySleepTimeInfo> list = new ArrayList<>();
        // Each 4-byte u32 is the start of one night; both the converted time and the ring's raw
        // time are kept.
        for (int i = 0; i < Payload.records(value, 0, 4); i++) {
            list.add(new CRPHistorySleepTimeInfo(Payload.epochMillis(value, i * 4), Payload.rawMillis(value, i * 4)));
        }
        return list;
    }

    public static CRPSleepDetailsInfo parseSleepDetails(byte[] value) {
        if (Payload.shorterThan(value, 10)) {
            return null;
        }
        // Start (index 2) and end (index 6) stay on the ring's clock; the duration is their
        // difference in minutes, so 28800 s apart gives 480.0.
        long start = Payload.rawMillis(value, 2);
        long end = Payload.rawMillis(value, 6);
        return new CRPSleepDetailsInfo(Payload.u8(value, 0), Payload.u8(value, 1), (end - start) / 60000f,
                start, end);
    }

    public static CRPSleepChronotypeInfo parseChronotype(byte[] value) {
        if (Payload.shorterThan(value, 5)) {
            return null;
        }
        // The kind byte, then the bedtime and wake minutes of the day.
        return new CRPSleepChronotypeInfo(Payload.u8(value, 0), Payload.u16(value, 1), Payload.u16(value, 3));
    }
}
