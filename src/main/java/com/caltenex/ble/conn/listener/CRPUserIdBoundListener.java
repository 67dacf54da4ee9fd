/*
 * Three separate boolean reports, one each for the delete, bound and auth outcomes.
 */
package com.caltenex.ble.conn.listener;

/**
 * User-id binding: delete, bound and authorised states.
 */
public interface CRPUserIdBoundListener {
    void onDeleteState(boolean success);

    void onBoundState(boolean bound);

    void onAuthState(boolean success);
}
