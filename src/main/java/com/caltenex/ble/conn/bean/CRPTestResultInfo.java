/*
 * Holds one factory test outcome in final fields with no getters. Its only view is toString, which
 * prints the data bytes with Arrays.toString, so they show as numbers rather than an array
 * identity.
 */
package com.caltenex.ble.conn.bean;

import java.util.Arrays;
import java.util.List;

/**
 * The result of one factory test (frame 6/11, records 2 to 4): the record kind, the test id,
 * whether it passed, its data and the ids of the tests passed so far in this run.
 */
public class CRPTestResultInfo {
    private final int kind;
    private final int testId;
    private final boolean passed;
    private final byte[] data;
    private final List<Integer> passedTests;

    public CRPTestResultInfo(int kind, int testId, boolean passed, byte[] data, List<Integer> passedTests) {
        this.kind = kind;
        this.testId = testId;
        this.passed = passed;
        // Only the array reference is stored, so later changes to the caller's array show here.
        this.data = data;
        this.passedTests = passedTests;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null data array instead of throwing, so a result
        // without data still prints.
        return "CRPTestResultInfo{kind=" + kind
                + ", testId=" + testId
                + ", passed=" + passed
                + ", data=" + Arrays.toString(data)
                + ", passedTests=" + passedTests
                + "}";
    }
}
