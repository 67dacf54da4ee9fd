package com.caltenex.transfer;

/**
 * One packet of a bulk transfer from the ring (type 4, feature 1): its payload as received.
 */
public class BlePacket {
    private final byte[] data;

    public BlePacket(byte[] data) {
        this.data = data;
    }
}
