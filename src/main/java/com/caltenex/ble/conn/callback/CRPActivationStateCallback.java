/*
 * The state is a CRPActivationState, whose getInstance answers null for an unknown byte, so the
 * state can arrive as null.
 */
package com.caltenex.ble.conn.callback;

import com.caltenex.ble.conn.type.CRPActivationState;

import java.util.Date;

/**
 * The ring's activation state and when it was activated.
 */
public interface CRPActivationStateCallback {
    void onActivationState(CRPActivationState activationState, Date date);
}
