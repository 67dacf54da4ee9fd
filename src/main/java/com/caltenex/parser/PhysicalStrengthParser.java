/*
 * Decodes a day's physical strength series. It reads the day byte at index 0 and the interval byte
 * at index 2 (index 1 is not read), then u16 tenths from index 3 as floats. A payload under 3
 * bytes gives null.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPPhysicalStrengthInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

/**
 * A day's physical strength, frame 7/14: [day][segment][interval minutes][tenths u16…], the same
 * unit as the current value in frame 7/12.
 */
public final class PhysicalStrengthParser {

    private PhysicalStrengthParser() {
    }

    public static CRPPhysicalStrengthInfo parsePhysicalStrength(byte[] value) {
        if (Payload.shorterThan(value, 3)) {
            return null;
        }
        // tenthsList ignores an odd trailing byte; for example, the pair 0xFA, 0x00 reads as 25.0.
        return new CRPPhysicalStrengthInfo(CRPHistoryDay.getInstance(value[0]), Payload.u8(value, 2),
                Payload.tenthsList(value, 3));
    }
}
