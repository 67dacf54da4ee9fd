/*
 * Builds the single voltage-history read, a day's series on 2/27, with the day byte taken from
 * CRPHistoryDay.getValue.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.type.CRPHistoryDay;

/**
 * Battery voltage history commands.
 * Layout of each frame: see Frame.
 */
public final class VoltageCommands {

    private VoltageCommands() {
    }

    /** 2/27 [day]: a day's voltage series (days back). */
    public static byte[] queryHistoryVoltage(CRPHistoryDay historyDay) {
        return Frame.build(2, 27, historyDay.getValue());
    }
}
