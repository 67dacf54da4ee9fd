/*
 * Each method only builds frame bytes with Frame.build; the 5/7 pair reads the state with an empty
 * payload and writes it when given one.
 */
package com.caltenex.packet;

import com.caltenex.ble.conn.type.CRPActivationState;

/**
 * Activation and find-device commands.
 * Layout of each frame: see Frame.
 */
public final class ActivationCommands {

    private ActivationCommands() {
    }

    /** 5/7 []: the activation state and its time. */
    public static byte[] queryActivationState() {
        return Frame.build(5, 7);
    }

    /** 5/7 [0xFF]: forget the activation. */
    public static byte[] resetActivation() {
        return Frame.build(5, 7, (byte) 0xFF);
    }

    /** 5/7 [state, id u32]: activate. */
    public static byte[] startActivation(CRPActivationState activationState, long activationId) {
        // The payload is the state's byte value followed by the four id bytes from Frame.u32.
        return Frame.build(5, 7, Frame.concat(new byte[]{activationState.getValue()}, Frame.u32(activationId)));
    }

    /** 3/8 [1 start / 0 stop]: make the ring vibrate so it can be found. */
    public static byte[] findDevice(boolean start) {
        // Frame.flag turns the boolean into the start/stop byte.
        return Frame.build(3, 8, Frame.flag(start));
    }
}
