/*
 * The completion method takes no arguments, so the implementation must join the byte chunks
 * itself.
 */
package com.caltenex.ble.conn.callback;

/**
 * GoMore log data, chunk by chunk, then its end.
 */
public interface CRPGomoreLogCallback {
    void onGomoreLogComplete();

    void onGomoreLog(byte[] log);
}
