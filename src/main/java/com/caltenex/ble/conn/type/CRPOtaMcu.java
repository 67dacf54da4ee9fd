/*
 * Two platform constants without byte values, so they are compared only as enum constants.
 */
package com.caltenex.ble.conn.type;

/**
 * The chip family of the ring, which decides how its firmware is upgraded.
 */
public enum CRPOtaMcu {
    PLATFORM_GOODIX,
    PLATFORM_BLUETRUM
}
