/*
 * Turns a 2/19 reply payload into a CRPActionDetailsInfo holding the day, the interval and the
 * list of counts.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPActionDetailsInfo;
import com.caltenex.ble.conn.type.CRPHistoryDay;

/**
 * Activity counts, frame 2/19: [day][segment][interval minutes][count u8…].
 */
public class ActionDetailsParser {

    public CRPActionDetailsInfo parseActionDetails(byte[] value) {
        if (Payload.shorterThan(value, 3)) {
            return null;
        }
        // Byte 1, the segment, is never read. The interval is byte 2, and the counts start at
        // index 3.
        return new CRPActionDetailsInfo(CRPHistoryDay.getInstance(value[0]), Payload.u8(value, 2),
                Payload.u8List(value, 3));
    }
}
