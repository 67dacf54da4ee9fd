/*
 * Reads two u16 wear-detection thresholds after the record byte, air first and then wear; a
 * payload under 5 bytes gives null.
 */
package com.caltenex.parser;

/**
 * Wear-detection thresholds, frame 6/2 records 7 and 8: [7 or 8][air u16][wear u16].
 */
public final class ThresholdParser {

    private ThresholdParser() {
    }

    public static int[] parseThreshold(byte[] value) {
        if (Payload.shorterThan(value, 5)) {
            return null;
        }
        return new int[]{Payload.u16(value, 1), Payload.u16(value, 3)};
    }
}
