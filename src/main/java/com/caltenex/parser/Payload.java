/*
 * Shared little-endian readers that every parser uses to pull fixed-width fields, lists and
 * timestamps out of payload bytes. Callers first check the length with shorterThan, or count whole
 * records with records, because the index readers do no bounds checks and throw on short input.
 * Times come out in two forms: rawMillis stays on the ring's local clock, while epochMillis passes
 * that value through TimeCommands.convertTimestamp.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.type.CRPHistoryDay;
import com.caltenex.command.TimeCommands;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the payloads PacketDispatcher hands the parsers (the frame bytes after its 6-byte header).
 * Numbers are little-endian; times are seconds of the phone's local wall-clock time, as the ring's
 * clock is set by com.caltenex.packet.TimeCommands.syncTime.
 * <p>
 * A timed series (frames 2/15, 2/16, 2/17, 2/22, 2/47) starts with the same 5 bytes:
 * <pre>
 * [day (days back)] [segment] [start minute of the day u16] [interval minutes] values…
 * </pre>
 * A list of spot readings (frames 2/9, 2/10, 2/11, 2/25) holds 5-byte records
 * [time seconds u32][value u8].
 */
final class Payload {

    /**
     * Length of the shared timed-series header; the values start at this index.
     */
    static final int SERIES_HEADER = 5;
    /**
     * Bytes in one spot reading: a u32 of seconds, then a u8 value.
     */
    static final int READING_LENGTH = 5;

    private Payload() {
    }

    static boolean shorterThan(byte[] value, int length) {
        return value == null || value.length < length;
    }

    static int u8(byte[] value, int index) {
        // Masking with 0xFF turns the signed Java byte into 0 to 255; for example, byte -1 reads
        // as 255.
        return value[index] & 0xFF;
    }

    /** The first byte, or 0 for an empty payload. */
    static int first(byte[] value) {
        return shorterThan(value, 1) ? 0 : u8(value, 0);
    }

    static int u16(byte[] value, int index) {
        // Low byte first: the bytes 0x6D, 0x01 give 0x016D, which is 365.
        return (value[index] & 0xFF) | ((value[index + 1] & 0xFF) << 8);
    }

    static int u24(byte[] value, int index) {
        return u16(value, index) | ((value[index + 2] & 0xFF) << 16);
    }

    static long u32(byte[] value, int index) {
        // The top byte is widened to long before the shift, so a set high bit gives a positive
        // value up to 4294967295 instead of a negative int.
        return u24(value, index) | ((long) (value[index + 3] & 0xFF) << 24);
    }

    /** The ring's local time at the u32 seconds at index, in ms. */
    static long rawMillis(byte[] value, int index) {
        // The 1000L literal keeps the multiplication in long, so large second counts do not wrap.
        return u32(value, index) * 1000L;
    }

    /** The moment of the u32 local seconds at index, as epoch ms. */
    static long epochMillis(byte[] value, int index) {
        return TimeCommands.convertTimestamp(rawMillis(value, index));
    }

    static List<Integer> u8List(byte[] value, int from) {
        List<Integer> list = new ArrayList<>();
        // A null payload, or a from index at or past the end, gives an empty list.
        for (int i = from; value != null && i < value.length; i++) {
            list.add(u8(value, i));
        }
        return list;
    }

    /** u16 values from index on, each tenths of a unit. */
    static List<Float> tenthsList(byte[] value, int from) {
        List<Float> list = new ArrayList<>();
        // The check i + 1 < length skips an odd trailing byte; for example, the pair 0x6D, 0x01
        // gives 36.5f.
        for (int i = from; i + 1 < value.length; i += 2) {
            list.add(u16(value, i) / 10f);
        }
        return list;
    }

    static CRPHistoryDay seriesDay(byte[] value) {
        return CRPHistoryDay.getInstance(value[0]);
    }

    /** Local midnight of the series' day plus its start minute, as epoch ms. */
    static long seriesStart(byte[] value) {
        // Starts from the current time in the default time zone, so the midnight computed below is
        // the phone's local midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Goes back a number of days equal to the day's getValue, then adds the u16 at index 2 as
        // minutes; for example, getValue 1 and minute 90 give 01:30 on the previous local day.
        cal.add(Calendar.DAY_OF_MONTH, -seriesDay(value).getValue());
        cal.add(Calendar.MINUTE, u16(value, 2));
        return cal.getTimeInMillis();
    }

    static int seriesInterval(byte[] value) {
        return u8(value, 4);
    }

    /** Record count of a list of fixed-length records starting at from. */
    static int records(byte[] value, int from, int length) {
        // Integer division drops a partial final record; for example, 13 bytes counted from index
        // 1 in 5-byte records give 2.
        return value == null || value.length <= from ? 0 : (value.length - from) / length;
    }
}
