/*
 * Turns heart rate payloads into plain values and beans through Payload's shared readers.
 * Single-byte replies go through first, the 2/15 series through the shared 5-byte header, and spot
 * readings through 5-byte records. The methods keep no state, so one instance can serve every
 * frame.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHeartRateInfo;
import com.caltenex.ble.conn.bean.CRPHistoryHeartRateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Heart rate replies: 1/9 [bpm], 2/6 [interval minutes], 2/9 spot readings and 2/15 the timed
 * series of bpm u8 (layouts: see Payload).
 */
public class HeartRateParser {

    public CRPHeartRateInfo parseTimingHeartRate(byte[] value) {
        // Only the header is required; a series with no values gives an empty bpm list.
        if (Payload.shorterThan(value, Payload.SERIES_HEADER)) {
            return null;
        }
        return new CRPHeartRateInfo(Payload.seriesDay(value), Payload.seriesStart(value),
                Payload.seriesInterval(value), Payload.u8List(value, Payload.SERIES_HEADER));
    }

    /**
     * A null or empty payload gives 0 rather than an exception.
     */
    public int parseHeartRate(byte[] value) {
        return Payload.first(value);
    }

    public int parseTimingInterval(byte[] value) {
        return Payload.first(value);
    }

    public List<CRPHistoryHeartRateInfo> parseHistoryHeartRate(byte[] value) {
        List<CRPHistoryHeartRateInfo> list = new ArrayList<>();
        // records rounds down, so trailing bytes short of a full reading are ignored; for example,
        // 12 bytes give 2 readings.
        for (int i = 0; i < Payload.records(value, 0, Payload.READING_LENGTH); i++) {
            int at = i * Payload.READING_LENGTH;
            // Bytes 0 to 3 of each reading hold the local seconds and byte 4 holds the bpm.
            list.add(new CRPHistoryHeartRateInfo(Payload.epochMillis(value, at), Payload.u8(value, at + 4)));
        }
        return list;
    }
}
