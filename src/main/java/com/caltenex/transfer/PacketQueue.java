package com.caltenex.transfer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The bulk-transfer packets received from the ring, in arrival order, for the transfer that
 * reads them.
 */
public final class PacketQueue {

    private static final PacketQueue INSTANCE = new PacketQueue();

    private final ConcurrentLinkedQueue<BlePacket> packets = new ConcurrentLinkedQueue<>();

    private PacketQueue() {
    }

    public static PacketQueue getInstance() {
        return INSTANCE;
    }

    public void receive(BlePacket packet) {
        packets.add(packet);
    }
}
