package com.caltenex.transfer;

/**
 * The last sequence number the ring acknowledged in a bulk transfer (type 4, feature 3).
 */
public final class SequenceManager {

    private static final SequenceManager INSTANCE = new SequenceManager();

    private volatile int sequence;

    private SequenceManager() {
    }

    public static SequenceManager getInstance() {
        return INSTANCE;
    }

    public void onSequence(int sequence) {
        this.sequence = sequence;
    }
}
