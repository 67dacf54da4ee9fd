/*
 * Decodes a day's battery voltage series: a day byte, an interval byte, then u16 millivolt
 * readings. A payload under 2 bytes gives null, and an odd trailing byte is ignored; for example,
 * the pair 0x10, 0x0E reads as 3600.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPVoltageInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.ArrayList;
import java.util.List;

/**
 * Battery voltage, frame 2/27: [day][interval minutes][mV u16…].
 */
public final class VoltageParser {

    private VoltageParser() {
    }

    public static CRPVoltageInfo parseVoltage(byte[] value) {
        if (Payload.shorterThan(value, 2)) {
            return null;
        }
        List<Integer> voltages = new ArrayList<>();
        for (int i = 2; i + 1 < value.length; i += 2) {
            voltages.add(Payload.u16(value, i));
        }
        return new CRPVoltageInfo(CRPHistoryDay.getInstance(value[0]), Payload.u8(value, 1), voltages);
    }
}
