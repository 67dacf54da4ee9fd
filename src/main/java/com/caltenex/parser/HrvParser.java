/*
 * Decodes HRV payloads the way heart rate is decoded. The 2/16 series keeps only its day and
 * values, the interval reply is a single byte, and spot readings are 5-byte records of time and
 * value.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryHrvInfo;
import com.caltenex.ble.conn.bean.CRPTimingHrvInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * HRV replies: 2/7 [interval minutes], 2/10 spot readings and 2/16 the timed series of HRV u8
 * (layouts: see Payload).
 */
public class HrvParser {

    public CRPTimingHrvInfo parseTimingHrv(byte[] value) {
        // Without the full 5-byte header there is no day byte to read, so null is returned.
        if (Payload.shorterThan(value, Payload.SERIES_HEADER)) {
            return null;
        }
        return new CRPTimingHrvInfo(Payload.seriesDay(value), Payload.u8List(value, Payload.SERIES_HEADER));
    }

    public int parseTimingInterval(byte[] value) {
        return Payload.first(value);
    }

    public List<CRPHistoryHrvInfo> parseHistoryHrv(byte[] value) {
        List<CRPHistoryHrvInfo> list = new ArrayList<>();
        // A null or empty payload gives an empty list, and a partial last record is dropped.
        for (int i = 0; i < Payload.records(value, 0, Payload.READING_LENGTH); i++) {
            int at = i * Payload.READING_LENGTH;
            list.add(new CRPHistoryHrvInfo(Payload.epochMillis(value, at), Payload.u8(value, at + 4)));
        }
        return list;
    }
}
