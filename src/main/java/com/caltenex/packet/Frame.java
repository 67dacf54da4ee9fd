/*
 * Assembles every outgoing frame and supplies the byte helpers the command classes combine. build
 * writes the header and copies the payload in, while flag, u16, u32, utf8 and concat shape that
 * payload beforehand. All methods are static and share no state.
 */
package com.caltenex.packet;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * The frame every builder here makes, in the one layout PacketDispatcher decodes:
 * <pre>
 * FD DA LEN_HI LEN_LO TYPE FEATURE payload
 * </pre>
 * LEN counts the whole frame with its 6 header bytes, big-endian in 9 bits (bit 0 of LEN_HI), so a
 * frame holds at most 505 payload bytes. Numbers in a payload are little-endian; times are seconds
 * of the phone's local wall-clock time. A query carries the type and feature of the reply it asks
 * for, with an empty payload or a small selector; a setting carries the same ids with its values.
 */
final class Frame {

    static final int HEADER_LENGTH = 6;

    private Frame() {
    }

    static byte[] build(int type, int feature, byte... payload) {
        int length = HEADER_LENGTH + payload.length;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFD;
        frame[1] = (byte) 0xDA;
        // Only bit 8 of the length is kept here. A 2-byte payload gives a length of 8, sent as 00
        // 08, and a 300-byte frame gives 01 2C.
        frame[2] = (byte) ((length >> 8) & 0x01);
        // The cast keeps the low 8 bits, which is the rest of the length.
        frame[3] = (byte) length;
        frame[4] = (byte) type;
        frame[5] = (byte) feature;
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        return frame;
    }

    static byte flag(boolean on) {
        return (byte) (on ? 1 : 0);
    }

    static byte[] u16(int value) {
        // The low byte goes first, so 0x1234 becomes 34 12, and bits above 16 are dropped.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    static byte[] u32(long value) {
        // Four bytes in the same little-endian order, so only the low 32 bits of the long are
        // sent.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] concat(byte[]... parts) {
        // The total size is summed first, then the parts are copied in argument order. For
        // example, concat(u16(1), {5}) gives 01 00 05.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] joined = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, joined, offset, part.length);
            offset += part.length;
        }
        return joined;
    }

    /** Seconds of local wall-clock time at the given epoch ms. */
    static long localSeconds(long epochMillis) {
        // getOffset is taken at that instant, so daylight saving time is included. At UTC+2 it
        // adds 7,200,000 ms, which is 7200 s after the division.
        return (epochMillis + TimeZone.getDefault().getOffset(epochMillis)) / 1000L;
    }
}
