/*
 * Serializes every GATT operation of the process through one shared instance. Frame writes, other
 * writes, reads and notification descriptor writes wait in two deques until pump starts the next
 * one on the held GATT. Each started operation arms a 2-second timeout. onOperationComplete,
 * called by the GATT callback or by the timeout, then either writes the frame's next chunk or
 * finishes the operation, runs its callback and pumps again. Nothing starts before open; reset
 * drops all work and stops the queue until open is called again. Every public entry point is
 * synchronized on the instance.
 */
package com.caltenex.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.caltenex.ble.conn.callback.CRPRemoteControlStateCallback;
import com.caltenex.ble.conn.callback.CRPShutDownCallback;
import com.caltenex.constant.GattConstants;
import com.caltenex.gatt.GattHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The one queue of GATT operations of the process: Android runs one GATT operation at a time, so
 * every frame write and characteristic read waits here for the one before it to complete
 * (onOperationComplete, or a timeout so that a lost answer cannot stall the queue).
 *
 * Frames go to the write characteristic FDD2 of the service FDDA, cut into chunks of the MTU
 * less 3 bytes. enqueue puts a frame at the tail; sendImmediately and sendShutter put it ahead of
 * every enqueued one, behind the other immediate frames, so immediate frames keep their order.
 * The operations wait in the queue until the held GATT's services are known and open() has put
 * the link's descriptor writes (the notifications) at the head.
 */
public final class CommandQueue {

    /**
     * One instance for the whole process, so only one operation is ever outstanding.
     */
    private static final CommandQueue INSTANCE = new CommandQueue();

    /**
     * Default target of frame writes; operations from write() name their own service and
     * characteristic.
     */
    static final UUID SERVICE_UUID = shortUuid(GattConstants.SHORT_UUID_FDDA);
    static final UUID WRITE_UUID = shortUuid(GattConstants.SHORT_UUID_FDD2);

    /**
     * How long an operation may wait for its answer before it counts as failed and the queue moves
     * on.
     */
    private static final long OPERATION_TIMEOUT_MS = 2000;

    /**
     * Descriptor writes and immediate frames go here; pump always drains this deque before queued.
     */
    private final ArrayDeque<Operation> immediate = new ArrayDeque<>();
    private final ArrayDeque<Operation> queued = new ArrayDeque<>();
    /**
     * Timeouts are posted to the main looper, so an expired timeout completes the operation on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable is posted and removed each time, so removeCallbacks(timeout) cancels
     * exactly the pending timeout.
     */
    private final Runnable timeout = () -> onOperationComplete(BluetoothGatt.GATT_FAILURE);

    /**
     * The operation in flight, or null when idle; pump starts nothing while this is set.
     */
    private Operation current;
    /** Set by open() once the link's services are known; cleared by reset(). */
    private boolean opened;
    /** The default ATT MTU (23) less its 3-byte header. */
    private final int chunkSize = GattConstants.FIRST_SET_20;
    /** The callback set last, given to the next immediate frame. */
    private Object nextCallback;

    private CommandQueue() {
    }

    public static CommandQueue getInstance() {
        return INSTANCE;
    }

    /** The full UUID of a 16-bit one, on the Bluetooth base UUID. */
    public static UUID shortUuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    public synchronized void enqueue(byte[] frame) {
        queued.addLast(new Operation(frame, null, null, null));
        pump();
    }

    /** Writes a value to another characteristic (e.g. the OTA one), at the tail, in chunks like frames. */
    public synchronized void write(UUID service, UUID characteristic, byte[] value) {
        queued.addLast(new Operation(value, service, characteristic, null));
        pump();
    }

    /**
     * Lets the queue run on the held GATT, the given descriptor writes (enabling notifications)
     * first, in order; ready runs once the last of them completes.
     */
    public synchronized void open(List<BluetoothGattDescriptor> descriptors, Runnable ready) {
        // The loop runs back to front with addFirst, so the descriptors reach the head in list
        // order, ahead of any immediate frames already waiting. Only the last descriptor carries
        // ready.
        for (int i = descriptors.size() - 1; i >= 0; i--) {
            Operation operation = new Operation(null, null, null, i == descriptors.size() - 1 ? ready : null);
            operation.descriptor = descriptors.get(i);
            immediate.addFirst(operation);
        }
        opened = true;
        // With no descriptors there is no completion to run ready, so it runs here at once.
        if (descriptors.isEmpty()) {
            ready.run();
        }
        pump();
    }

    public synchronized void sendImmediately(byte[] frame) {
        // Takes the callback set last and then clears it, so that callback belongs to this frame
        // only.
        immediate.addLast(new Operation(frame, null, null, nextCallback));
        nextCallback = null;
        pump();
    }

    public synchronized void sendShutter(byte[] frame) {
        // Same path as sendImmediately, including any pending callback.
        sendImmediately(frame);
    }

    /** Reads a characteristic; its value comes back through the GATT callback. */
    public synchronized void read(UUID service, UUID characteristic) {
        // A read is an operation with neither a frame nor a descriptor.
        queued.addLast(new Operation(null, service, characteristic, null));
        pump();
    }

    public synchronized void setRemoteControlStateCallback(CRPRemoteControlStateCallback callback) {
        // Both setters share the one nextCallback slot, so a callback not yet used by a frame is
        // replaced by the next one set.
        nextCallback = callback;
    }

    public synchronized void setShutDownCallback(CRPShutDownCallback callback) {
        nextCallback = callback;
    }

    /** Drops every waiting operation (a new or a closed link). */
    public synchronized void reset() {
        // Cancels a pending timeout so it cannot complete an operation of the next link.
        handler.removeCallbacks(timeout);
        immediate.clear();
        queued.clear();
        // Once current is null, a late answer to the operation that was in flight is ignored,
        // because onOperationComplete returns early.
        current = null;
        nextCallback = null;
        opened = false;
    }

    /** The frames waiting to be written, in the order they will go out. */
    public synchronized List<byte[]> pendingFrames() {
        // The operation in flight is not included; immediate frames are listed first, matching the
        // order in which pump takes them.
        List<byte[]> frames = new ArrayList<>();
        for (Operation operation : immediate) {
            if (operation.frame != null) {
                frames.add(operation.frame);
            }
        }
        for (Operation operation : queued) {
            if (operation.frame != null) {
                frames.add(operation.frame);
            }
        }
        return frames;
    }

    /** The characteristics waiting to be read, in order. */
    public synchronized List<UUID> pendingReads() {
        List<UUID> reads = new ArrayList<>();
        for (Operation operation : queued) {
            // The check skips writes, which carry a frame, and descriptor writes, leaving only
            // reads.
            if (operation.frame == null && operation.descriptor == null) {
                reads.add(operation.characteristic);
            }
        }
        return reads;
    }

    /** The GATT callback's answer to the operation under way (a write, read or descriptor write). */
    public synchronized void onOperationComplete(int status) {
        // The timeout is cancelled first, so a real answer and a later timeout cannot both
        // complete the same step.
        handler.removeCallbacks(timeout);
        Operation operation = current;
        // An answer when nothing is in flight, for example after reset, does nothing.
        if (operation == null) {
            return;
        }
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        // A frame with bytes left sends its next chunk on success and stays current; on failure
        // the rest is dropped. With 20-byte chunks, a 45-byte frame goes as 20, 20 and 5 bytes
        // before it completes.
        if (success && operation.frame != null && operation.offset < operation.frame.length) {
            writeChunk(operation);
            return;
        }
        // Cleared before the callback runs, so a callback that enqueues work can start it
        // directly.
        current = null;
        // Shutdown and remote-control callbacks receive the success of the last step; a Runnable
        // (open's ready) runs whether or not that step succeeded.
        if (operation.callback instanceof CRPShutDownCallback) {
            ((CRPShutDownCallback) operation.callback).onShutDown(success);
        } else if (operation.callback instanceof CRPRemoteControlStateCallback) {
            ((CRPRemoteControlStateCallback) operation.callback).onRemoteControlState(success);
        } else if (operation.callback instanceof Runnable) {
            ((Runnable) operation.callback).run();
        }
        pump();
    }

    private void pump() {
        // Waits while an operation is in flight, or until open has been called.
        if (current != null || !opened) {
            return;
        }
        BluetoothGatt gatt = GattHolder.getInstance().getGatt();
        // With no GATT held, operations stay queued until a later call pumps again.
        if (gatt == null) {
            return;
        }
        // Immediate operations go first; poll returns null when both deques are empty.
        Operation operation = immediate.isEmpty() ? queued.poll() : immediate.poll();
        if (operation == null) {
            return;
        }
        current = operation;
        if (operation.frame != null) {
            writeChunk(operation);
        } else if (operation.descriptor != null) {
            start(writeDescriptor(gatt, operation.descriptor));
        } else {
            BluetoothGattCharacteristic characteristic = find(gatt, operation.service, operation.characteristic);
            // A missing service or characteristic counts as not started, so the read completes as
            // failed.
            start(characteristic != null && gatt.readCharacteristic(characteristic));
        }
    }

    @SuppressWarnings("deprecation")
    private void writeChunk(Operation operation) {
        BluetoothGatt gatt = GattHolder.getInstance().getGatt();
        // Frames without a service go to FDD2 of FDDA; operations from write() use their own
        // service and characteristic.
        BluetoothGattCharacteristic characteristic = gatt == null ? null : operation.service == null
                ? find(gatt, SERVICE_UUID, WRITE_UUID) : find(gatt, operation.service, operation.characteristic);
        if (characteristic == null) {
            start(false);
            return;
        }
        // Takes at most chunkSize bytes from the offset. The offset moves on before the write, so
        // onOperationComplete sees only what is still left.
        int length = Math.min(chunkSize, operation.frame.length - operation.offset);
        byte[] chunk = new byte[length];
        System.arraycopy(operation.frame, operation.offset, chunk, 0, length);
        operation.offset += length;
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // From Android 13 the value is passed to the write call, which returns a status code; on
        // older versions it is set on the characteristic and the call returns a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            start(gatt.writeCharacteristic(characteristic, chunk, writeType) == BluetoothGatt.GATT_SUCCESS);
        } else {
            characteristic.setWriteType(writeType);
            characteristic.setValue(chunk);
            start(gatt.writeCharacteristic(characteristic));
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        // Always writes the value that enables notifications.
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /** Waits for the started operation's answer, or drops the operation that could not start. */
    private void start(boolean started) {
        if (started) {
            handler.postDelayed(timeout, OPERATION_TIMEOUT_MS);
        } else {
            // Setting the offset to the frame's end stops onOperationComplete from sending more
            // chunks, so a frame that could not start is dropped rather than retried.
            current.offset = current.frame == null ? 0 : current.frame.length;
            onOperationComplete(BluetoothGatt.GATT_FAILURE);
        }
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        // Null when the device lacks the service or the characteristic.
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * One queued GATT step: a write when frame is set (to service and characteristic if given,
     * otherwise FDD2), a descriptor write when descriptor is set, and otherwise a read.
     */
    private static final class Operation {
        final byte[] frame;
        final UUID service;
        final UUID characteristic;
        final Object callback;
        /**
         * Set only by open, after construction.
         */
        BluetoothGattDescriptor descriptor;
        /**
         * Bytes of the frame already handed to a write.
         */
        int offset;

        Operation(byte[] frame, UUID service, UUID characteristic, Object callback) {
            this.frame = frame;
            this.service = service;
            this.characteristic = characteristic;
            this.callback = callback;
        }
    }
}
