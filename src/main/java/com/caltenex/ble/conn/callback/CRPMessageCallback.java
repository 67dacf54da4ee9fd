/*
 * The supported message types arrive as raw bytes, with no mapping to an enum.
 */
package com.caltenex.ble.conn.callback;

/**
 * The message types the ring can show.
 */
public interface CRPMessageCallback {
    void onSupportMessageList(byte[] messageList);
}
