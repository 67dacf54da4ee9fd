/*
 * The two test completions carry no data; the two thresholds arrive together as ints.
 */
package com.caltenex.ble.conn.listener;

/**
 * Wear thresholds: the air and wear tests, and the two threshold values.
 */
public interface CRPThresholdChangeListener {
    void onAirTestComplete();

    void onWearTestComplete();

    void onThreshold(int first, int second);
}
