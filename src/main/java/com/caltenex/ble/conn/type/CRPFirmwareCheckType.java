/*
 * A single-constant enum with no byte value and no lookup.
 */
package com.caltenex.ble.conn.type;

/**
 * The kind of firmware update check.
 */
public enum CRPFirmwareCheckType {
    NORMAL
}
