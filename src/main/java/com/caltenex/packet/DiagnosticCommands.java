/*
 * Builds the factory-test and diagnostic frames: counters, wear and sensor checks, and raw logs.
 * Each method calls Frame.build with fixed ids and at most one selector byte, so none takes
 * arguments.
 */
package com.caltenex.packet;

/**
 * Factory test and diagnostic commands.
 * Layout of each frame: see Frame.
 */
public final class DiagnosticCommands {

    private DiagnosticCommands() {
    }

    /** 7/0xFF []: the GoMore log, ended by an empty 7/0xFF frame. */
    public static byte[] queryGomoreLog() {
        // The feature 0xFF passes through the int parameter and is cast back to the single byte FF
        // at header position 5.
        return Frame.build(7, 0xFF);
    }

    /** 3/13 []: how often the ring restarted. */
    public static byte[] queryRestartCount() {
        return Frame.build(3, 13);
    }

    /** 3/27 []: commands sent and answered. */
    public static byte[] querySendCmdCount() {
        return Frame.build(3, 27);
    }

    /** 6/11 [1]: the factory tests offered. */
    public static byte[] querySupportTestList() {
        // 6/11 carries a selector byte: 1 here lists the tests, and 2 in startTest runs them.
        return Frame.build(6, 11, (byte) 1);
    }

    /** 6/8 []: sensor data taken off the wrist. */
    public static byte[] queryTestNotWornData() {
        return Frame.build(6, 8);
    }

    /** 7/4 [0xFF]: the raw sleep records (every type-7 frame reaches the test listener). */
    public static byte[] queryTestSleepData() {
        // This shares 7/4 with SleepCommands.queryHistorySleepList, which sends no payload, so the
        // 0xFF byte is the only difference between the two frames.
        return Frame.build(7, 4, (byte) 0xFF);
    }

    /** 3/7 []: whether the ring is worn. */
    public static byte[] queryTestWearState() {
        return Frame.build(3, 7);
    }

    /** 6/11 [2]: run the factory tests. */
    public static byte[] startTest() {
        return Frame.build(6, 11, (byte) 2);
    }
}
