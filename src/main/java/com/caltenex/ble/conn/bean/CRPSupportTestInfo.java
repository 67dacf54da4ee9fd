/*
 * Wraps a list of supported test ids. There is no getter, so the list can only be read through
 * toString.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * The factory tests the ring offers (frame 6/11, record 1), by test id.
 */
public class CRPSupportTestInfo {
    private final List<Integer> testList;

    public CRPSupportTestInfo(List<Integer> testList) {
        this.testList = testList;
    }

    @Override
    public String toString() {
        return "CRPSupportTestInfo{testList=" + testList
                + "}";
    }
}
