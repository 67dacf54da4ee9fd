/*
 * Download and bootload each have a starting and a complete call; onProgressChanged pairs an int
 * progress with a float speed, and onError gives a code with a message.
 */
package com.caltenex.ble.conn.listener;

/**
 * The steps of a firmware upgrade.
 */
public interface CRPOtaListener {
    void onDownloadStarting();

    void onDownloadComplete();

    void onBootloadStarting();

    void onBootloadComplete();

    void onProgressStarting();

    void onProgressChanged(int progress, float speed);

    void onCompleted();

    void onAborted();

    void onError(int errorCode, String errorMsg);
}
