/*
 * Undoes the local-time shift of ring timestamps, using the phone's default time zone at the
 * moment of the call.
 */
package com.caltenex.command;

import java.util.TimeZone;

/**
 * The ring counts time in the phone's local wall-clock time, as com.caltenex.packet.TimeCommands
 * sets its clock. convertTimestamp turns such a time (ms) back into epoch ms.
 */
public final class TimeCommands {

    private TimeCommands() {
    }

    public static long convertTimestamp(long deviceMillis) {
        TimeZone zone = TimeZone.getDefault();
        // The zone's offset is taken at the moment itself, so a time just past a daylight saving
        // change comes back right as well.
        long guess = deviceMillis - zone.getOffset(deviceMillis);
        // Example in a fixed UTC+1 zone: 3600000 (01:00 local) gives guess 0, an offset of 3600000
        // and a result of 0.
        return deviceMillis - zone.getOffset(guess);
    }
}
