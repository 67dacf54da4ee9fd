/*
 * Maps the ring's byte to a workout state by a linear search of values(); getValue returns the
 * byte for sending.
 */
package com.caltenex.ble.conn.type;

/**
 * The state of a workout: the byte sent by sendTraining and answered in frames 1/12 and 2/23.
 * An unknown byte gives null.
 */
public enum CRPTrainingState {
    IDLE(0),
    TRAINING(1),
    PAUSE(2),
    RESUME(3),
    END(4);

    private final byte value;

    CRPTrainingState(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Example: byte 2 gives PAUSE, while byte 5 is beyond END and gives null.
     */
    public static CRPTrainingState getInstance(byte value) {
        for (CRPTrainingState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
