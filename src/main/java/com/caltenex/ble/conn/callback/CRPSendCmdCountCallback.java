/*
 * Both counts come in one call. Example: 10 sent and 8 answered leaves 2 unanswered.
 */
package com.caltenex.ble.conn.callback;

/**
 * How many commands the ring received and answered.
 */
public interface CRPSendCmdCountCallback {
    void onSendCmdCount(int sendCount, int responseCount);
}
