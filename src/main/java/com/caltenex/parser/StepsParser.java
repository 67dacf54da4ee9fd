/*
 * Decodes step totals and per-interval step counts. Current and history totals share one reader
 * that takes three u24 fields from an offset: 0 for the characteristic value, and 1 after the day
 * byte of frame 2/13. The details reply is read as a day byte, an interval byte, then u16 counts.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPStepsDetailsInfo;
import com.caltenex.ble.conn.bean.CRPStepsInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps: the FDD1 characteristic holds [steps u24][distance m u24][calories kcal u24], frame 2/13
 * the same after a day byte, and frame 2/18 [day][interval minutes][steps u16…]. A value too short
 * for a field gives 0 there, so the totals are never null.
 */
public final class StepsParser {

    private StepsParser() {
    }

    public static CRPStepsInfo parseCurrentSteps(byte[] value) {
        return totals(value, 0);
    }

    public static CRPStepsInfo parseHistorySteps(byte[] value) {
        return totals(value, 1);
    }

    public static CRPStepsDetailsInfo parseStepsDetails(byte[] value) {
        if (Payload.shorterThan(value, 2)) {
            return null;
        }
        List<Integer> steps = new ArrayList<>();
        // Counts start at index 2, and an odd trailing byte is skipped.
        for (int i = 2; i + 1 < value.length; i += 2) {
            steps.add(Payload.u16(value, i));
        }
        return new CRPStepsDetailsInfo(CRPHistoryDay.getInstance(value[0]), Payload.u8(value, 1), steps);
    }

    private static CRPStepsInfo totals(byte[] value, int from) {
        return new CRPStepsInfo(u24At(value, from), u24At(value, from + 3), u24At(value, from + 6));
    }

    private static int u24At(byte[] value, int index) {
        // A field that does not fit in full reads as 0; for example, a 7-byte history payload
        // gives steps and distance, with calories 0.
        return Payload.shorterThan(value, index + 3) ? 0 : Payload.u24(value, index);
    }
}
