/*
 * Decodes stress payloads. Spot readings are 5-byte records of local seconds and a value. The 2/47
 * series keeps only its day and the values after the shared header; its start and interval are not
 * kept. No state is held.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryStressInfo;
import com.caltenex.ble.conn.bean.CRPTimingStressInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stress replies: 2/25 spot readings and 2/47 the timed series of stress u8 (layouts: see
 * Payload).
 */
public class StressParser {

    public List<CRPHistoryStressInfo> parseHistoryStress(byte[] value) {
        List<CRPHistoryStressInfo> list = new ArrayList<>();
        // A null payload gives an empty list, and a partial trailing record is dropped.
        for (int i = 0; i < Payload.records(value, 0, Payload.READING_LENGTH); i++) {
            int at = i * Payload.READING_LENGTH;
            list.add(new CRPHistoryStressInfo(Payload.epochMillis(value, at), Payload.u8(value, at + 4)));
        }
        return list;
    }

    public CRPTimingStressInfo parseTimingStress(byte[] value) {
        // Under 5 bytes the series header is incomplete, so null is returned.
        if (Payload.shorterThan(value, Payload.SERIES_HEADER)) {
            return null;
        }
        return new CRPTimingStressInfo(Payload.seriesDay(value), Payload.u8List(value, Payload.SERIES_HEADER));
    }
}
