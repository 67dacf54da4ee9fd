/*
 * Decodes temperatures in tenths of a degree: the series through Payload's little-endian tenths
 * list, and a single reading from two bytes the caller passes high byte first.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPHistoryTempInfo;

/**
 * Temperature replies: 1/32 [0.1 °C u16] and 2/22 the timed series of 0.1 °C u16 values
 * (layout: see Payload).
 */
public class TempParser {

    public CRPHistoryTempInfo parseHistoryTemp(byte[] value) {
        if (Payload.shorterThan(value, Payload.SERIES_HEADER)) {
            return null;
        }
        return new CRPHistoryTempInfo(Payload.seriesDay(value), Payload.tenthsList(value, Payload.SERIES_HEADER));
    }

    /** 365 (0x016D) is 36.5 °C. */
    public float parseTemp(byte high, byte low) {
        // Assembled big-endian from the two arguments, unlike Payload's little-endian u16.
        return (((high & 0xFF) << 8) | (low & 0xFF)) / 10f;
    }
}
