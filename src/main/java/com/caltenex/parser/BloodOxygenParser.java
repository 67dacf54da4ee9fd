/*
 * Decodes the blood oxygen replies from the ring: a spot value, the timing interval, the list of
 * spot readings, and a day's timed series. A too-short series payload gives null, while the
 * reading list is always returned as a list.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryBloodOxygenInfo;
import com.caltenex.ble.conn.bean.CRPTimingBloodOxygenInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Blood oxygen replies: 1/11 [%], 2/8 [interval minutes], 2/11 spot readings and 2/17 the timed
 * series of % u8 (layouts: see Payload).
 */
public class BloodOxygenParser {

    public CRPTimingBloodOxygenInfo parseTimingBloodOxygen(byte[] value) {
        if (Payload.shorterThan(value, Payload.SERIES_HEADER)) {
            return null;
        }
        // The day comes from Payload.seriesDay, and the readings start after the SERIES_HEADER
        // bytes, one percentage per byte.
        return new CRPTimingBloodOxygenInfo(Payload.seriesDay(value), Payload.u8List(value, Payload.SERIES_HEADER));
    }

    public static int parseBloodOxygen(byte[] value) {
        // The spot value and the timing interval are both read by Payload.first, so they differ
        // only in which reply they are given.
        return Payload.first(value);
    }

    public static int parseTimingInterval(byte[] value) {
        return Payload.first(value);
    }

    public static List<CRPHistoryBloodOxygenInfo> parseHistoryBloodOxygen(byte[] value) {
        List<CRPHistoryBloodOxygenInfo> list = new ArrayList<>();
        for (int i = 0; i < Payload.records(value, 0, Payload.READING_LENGTH); i++) {
            int at = i * Payload.READING_LENGTH;
            // Each record holds a time at its start, read by Payload.epochMillis, and the
            // percentage at offset 4. Record 1 starts at READING_LENGTH.
            list.add(new CRPHistoryBloodOxygenInfo(Payload.epochMillis(value, at), Payload.u8(value, at + 4)));
        }
        return list;
    }
}
