/*
 * Decodes factory test replies and keeps one process-wide list of the test ids passed so far. Each
 * parseTestResult adds its id once when the test passed and returns a copy of the list; reset
 * empties the list for a new run. Both methods that touch the list are synchronized on the class,
 * so it cannot change during a copy.
 */
package com.caltenex.parser;

import com.caltenex.ble.conn.bean.CRPSupportTestInfo;
import com.caltenex.ble.conn.bean.CRPTestResultInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory tests, frame 6/11: record 1 lists the tests offered [1][test id…]; records 2 to 4 give
 * one result [kind][test id][passed][data…]. The tests passed are gathered over a run, which
 * reset starts afresh.
 */
public final class TestResultParser {

    private static final List<Integer> passedTests = new ArrayList<>();

    private TestResultParser() {
    }

    public static synchronized void reset() {
        passedTests.clear();
    }

    public static CRPSupportTestInfo parseSupportTestList(byte[] value, byte[] frame) {
        // Byte 0 is the record kind; the offered test ids follow from index 1.
        return new CRPSupportTestInfo(Payload.u8List(value, 1));
    }

    public static synchronized CRPTestResultInfo parseTestResult(byte[] value, byte[] frame) {
        if (Payload.shorterThan(value, 3)) {
            return null;
        }
        int testId = Payload.u8(value, 1);
        boolean passed = value[2] != 0;
        // contains keeps each id only once, however often the test passes; a failed result never
        // removes an earlier pass.
        if (passed && !passedTests.contains(testId)) {
            passedTests.add(testId);
        }
        // Every byte after the first three is copied out as the test's data; a 3-byte payload
        // gives an empty array.
        byte[] data = new byte[value.length - 3];
        System.arraycopy(value, 3, data, 0, data.length);
        // The list is copied, so later passes do not change a result already returned.
        return new CRPTestResultInfo(Payload.u8(value, 0), testId, passed, data, new ArrayList<>(passedTests));
    }
}
