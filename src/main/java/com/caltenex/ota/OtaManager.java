/*
 * Runs the upgrade as a state machine whose fields are touched only on the main thread: every
 * public method posts to the main handler, and the download result comes back by a post too, so no
 * field needs locking. A non-null listener means an upgrade is under way, and a non-null image
 * means START has been sent. Each ring notification clears the answer timeout, moves the state on
 * and sends the next packet, which arms the timeout again. Every ending goes through finish, which
 * clears both fields and the timeout.
 */
package com.caltenex.ota;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.caltenex.ble.conn.bean.CRPFirmwareVersionInfo;
import com.caltenex.ble.conn.listener.CRPOtaListener;
import com.caltenex.ble.conn.type.CRPOtaMcu;
import com.caltenex.constant.GattConstants;
import com.caltenex.firmware.FirmwareChecker;
import com.caltenex.protocol.CommandQueue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Firmware upgrades of the ring. startOta downloads the image of the release FirmwareChecker
 * found last (or takes the file given), puts the ring into its update mode and sends the image
 * over the OTA characteristic (GattConstants.OTA_CHARACTERISTIC_UUID in OTA_SERVICE_UUID) through
 * the command queue, one packet of at most 20 bytes at a time; the ring answers each packet by a
 * notification on the same characteristic, handed here by onNotify:
 * <pre>
 * 01 size(u32) crc32(u32)   enter update mode for an image of that size  -> 01 status (0 = ready)
 * 02 offset(u32) data(≤15)  image bytes at that offset                    -> 02 next offset(u32)
 * 03                        the image is complete: check and install it   -> 03 status (0 = installed)
 * 04                        leave update mode (abort)
 * </pre>
 * Numbers are little-endian. The ring's next offset says where it wants the image to go on, so a
 * lost packet is sent again. The listener hears every step on the main thread; a failure goes to
 * onError and abort() to onAborted. A second startOta starts the upgrade over for its own listener.
 */
public final class OtaManager {

    /** No new firmware for that chip was found by a check. */
    public static final int ERROR_NO_FIRMWARE = 1;
    /** The image could not be downloaded or read. */
    public static final int ERROR_DOWNLOAD = 2;
    /** The ring refused the update or the image. */
    public static final int ERROR_DEVICE = 3;
    /** The ring did not answer in time. */
    public static final int ERROR_TIMEOUT = 4;

    static final byte START = 1;
    static final byte DATA = 2;
    static final byte END = 3;
    static final byte ABORT = 4;
    /** The OTA packet header: the command and a u32. */
    static final int DATA_HEADER = 5;
    private static final long ANSWER_TIMEOUT_MS = 5000;

    private static final String TAG = "OtaManager";
    private static final OtaManager INSTANCE = new OtaManager();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ota-download");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Armed by write after every packet that expects an answer; five seconds without a
     * notification fails the upgrade with ERROR_TIMEOUT.
     */
    private final Runnable timeout = () -> fail(ERROR_TIMEOUT, "The ring did not answer");

    private CRPOtaListener listener;
    private byte[] image;
    private int offset;
    /**
     * The last reported percent; it starts at -1 so that 0% is always reported once.
     */
    private int percent;
    private long startedAt;

    private OtaManager() {
    }

    public static OtaManager getInstance() {
        return INSTANCE;
    }

    public void startOta(CRPOtaMcu otaMcu, CRPOtaListener otaListener) {
        startOta(otaMcu, null, otaListener);
    }

    public void startOta(CRPOtaMcu otaMcu, File file, CRPOtaListener otaListener) {
        handler.post(() -> begin(otaMcu, file, otaListener));
    }

    /** Stops the upgrade under way, if any: the ring leaves its update mode and onAborted follows. */
    public void abort() {
        handler.post(() -> {
            CRPOtaListener current = stop();
            if (current != null) {
                current.onAborted();
            }
        });
    }

    /** A notification of the OTA characteristic. */
    public void onNotify(byte[] value) {
        // Cloned before posting, so the caller may reuse its array at once; null becomes an empty
        // array, which answer then ignores.
        byte[] copy = value == null ? new byte[0] : value.clone();
        handler.post(() -> answer(copy));
    }

    private void begin(CRPOtaMcu otaMcu, File file, CRPOtaListener otaListener) {
        if (otaListener == null) {
            return;
        }
        URL url = FirmwareChecker.getInstance().getNewFirmwareUrl();
        CRPFirmwareVersionInfo release = FirmwareChecker.getInstance().getNewFirmware();
        // Without a file, the release and its URL come from FirmwareChecker's last check, and the
        // release's mcu must equal the ordinal of otaMcu. Passing a file skips both checks and the
        // download callbacks.
        if (file == null && (release == null || url == null)) {
            otaListener.onError(ERROR_NO_FIRMWARE, "No new firmware: check for an update first");
            return;
        }
        if (file == null && release.getMcu() != otaMcu.ordinal()) {
            otaListener.onError(ERROR_NO_FIRMWARE, "Firmware " + release.getVersion() + " is for mcu "
                    + release.getMcu() + ", not " + otaMcu);
            return;
        }
        // From here this listener owns the upgrade. A later startOta or abort replaces or clears
        // it, which the posted results below detect by comparing listener with otaListener.
        listener = otaListener;
        if (file == null) {
            otaListener.onDownloadStarting();
        }
        worker.execute(() -> {
            try {
                byte[] bytes = file != null ? Files.readAllBytes(file.toPath()) : FirmwareChecker.download(url);
                handler.post(() -> {
                    // A stale download, finished after an abort or another startOta, is dropped
                    // here.
                    if (listener != otaListener) {
                        return;
                    }
                    if (file == null) {
                        otaListener.onDownloadComplete();
                    }
                    bootload(bytes);
                });
            } catch (IOException e) {
                Log.w(TAG, "download failed", e);
                handler.post(() -> {
                    if (listener == otaListener) {
                        fail(ERROR_DOWNLOAD, "Firmware download failed: " + e.getMessage());
                    }
                });
            }
        });
    }

    private void bootload(byte[] bytes) {
        if (bytes.length == 0) {
            fail(ERROR_DOWNLOAD, "The firmware image is empty");
            return;
        }
        image = bytes;
        offset = 0;
        percent = -1;
        // The CRC32 of the whole image travels in the START packet together with its size; the
        // long from getValue is written as its low four bytes.
        CRC32 crc = new CRC32();
        crc.update(bytes);
        listener.onBootloadStarting();
        // Nine bytes: the command, the size as a u32 at index 1 and the CRC as a u32 at index 5.
        // Example: a 0x12345-byte image writes its size as 45 23 01 00.
        byte[] start = new byte[9];
        start[0] = START;
        putU32(start, 1, bytes.length);
        putU32(start, 5, crc.getValue());
        write(start);
    }

    private void answer(byte[] value) {
        // Notifications arriving outside an upgrade, or during the download before START is sent,
        // are ignored; every answer needs at least a command byte and a status byte.
        if (listener == null || image == null || value.length < 2) {
            return;
        }
        handler.removeCallbacks(timeout);
        switch (value[0]) {
            case START:
                if (value[1] != 0) {
                    fail(ERROR_DEVICE, "The ring refused the update (status " + (value[1] & 0xFF) + ")");
                    return;
                }
                listener.onBootloadComplete();
                listener.onProgressStarting();
                startedAt = SystemClock.uptimeMillis();
                sendData();
                break;
            case DATA:
                if (value.length < DATA_HEADER) {
                    return;
                }
                // The ring chooses the next offset. u32 reads it as unsigned into a long, and it
                // is capped at the image length, so the int cast cannot go negative and an offset
                // past the end leads straight to END. An answer that repeats the same offset
                // resends the lost packet.
                offset = (int) Math.min(image.length, u32(value, 1));
                sendData();
                break;
            case END:
                if (value[1] != 0) {
                    fail(ERROR_DEVICE, "The ring rejected the image (status " + (value[1] & 0xFF) + ")");
                    return;
                }
                // Saved before finish clears the field, so onCompleted still reaches the listener
                // that ran the upgrade.
                CRPOtaListener done = listener;
                finish();
                done.onCompleted();
                break;
            default:
                break;
        }
    }

    /** Reports the progress and sends the packet at the offset, or the end once all is sent. */
    private void sendData() {
        // Computed in long so offset × 100 cannot overflow on a large image; example: offset 512
        // of 2048 gives 25. The speed is bytes per second since START was accepted.
        int progress = (int) (offset * 100L / image.length);
        // Reported only when the whole percent changes, so small packets do not flood the
        // listener.
        if (progress != percent) {
            percent = progress;
            long elapsed = Math.max(1, SystemClock.uptimeMillis() - startedAt);
            listener.onProgressChanged(progress, offset * 1000f / elapsed);
        }
        // Once the ring holds every byte, END asks it to check and install the image.
        if (offset >= image.length) {
            write(new byte[]{END});
            return;
        }
        // The data part fills FIRST_SET_20 less the five-byte header; the last packet carries only
        // what remains.
        int length = Math.min(GattConstants.FIRST_SET_20 - DATA_HEADER, image.length - offset);
        byte[] packet = new byte[DATA_HEADER + length];
        packet[0] = DATA;
        putU32(packet, 1, offset);
        System.arraycopy(image, offset, packet, DATA_HEADER, length);
        write(packet);
    }

    private void write(byte[] packet) {
        CommandQueue.getInstance().write(GattConstants.OTA_SERVICE_UUID, GattConstants.OTA_CHARACTERISTIC_UUID, packet);
        handler.removeCallbacks(timeout);
        // ABORT expects no answer, so no timeout is armed after it; any earlier timeout has
        // already been cleared on the line above.
        if (packet[0] != ABORT) {
            handler.postDelayed(timeout, ANSWER_TIMEOUT_MS);
        }
    }

    private void fail(int code, String message) {
        CRPOtaListener current = stop();
        if (current != null) {
            current.onError(code, message);
        }
    }

    /** Ends the upgrade under way, the ring leaving its update mode; returns its listener, or null if none. */
    private CRPOtaListener stop() {
        CRPOtaListener current = listener;
        if (current != null) {
            // ABORT is written only once START has been sent; an upgrade stopped during its
            // download just drops its listener.
            if (image != null) {
                write(new byte[]{ABORT});
            }
            finish();
        }
        return current;
    }

    private void finish() {
        handler.removeCallbacks(timeout);
        listener = null;
        image = null;
    }

    private static void putU32(byte[] to, int at, long value) {
        for (int i = 0; i < 4; i++) {
            to[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static long u32(byte[] from, int at) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (from[at + i] & 0xFFL) << (8 * i);
        }
        return value;
    }
}
