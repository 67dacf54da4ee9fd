/*
 * Resolves the catalogue address on the caller's thread, then downloads and scans the catalogue on
 * a single background thread, and publishes the result on the main thread. The release found and
 * its image URL go into two fields that OtaManager reads later, so a check must finish before an
 * upgrade can use it. Each finished check overwrites both fields, setting them to null when
 * nothing newer exists.
 */
package com.caltenex.firmware;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltenex.ble.conn.bean.CRPFirmwareVersionInfo;
import com.caltenex.ble.conn.callback.CRPNewFirmwareVersionCallback;
import com.caltenex.ble.conn.type.CRPFirmwareCheckType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks whether newer firmware than the ring's exists, by asking the firmware server for its
 * catalogue. The server's address is a setting of the app: the system property
 * {@value #SERVER_PROPERTY} (a base URL such as http://host:port/firmware/). The catalogue,
 * catalogue.json under that address, is a JSON array of releases:
 * <pre>
 * {"version":"1.3.0","type":0,"mcu":1,"changeNotes":"…","changeNotesEn":"…","file":"ring-1.3.0.bin"}
 * </pre>
 * type is the check type's ordinal, mcu the CRPOtaMcu ordinal of the chip the image is for, and
 * file the image's address relative to the catalogue. The newest release of the check type whose
 * version is above the ring's goes to onNewVersion and is kept for OtaManager; none goes to
 * onLatestVersion. The request runs on a thread of its own and the callback on the main thread;
 * a check whose request fails (no catalogue, a bad one) is logged and not answered; one without
 * a server address set throws.
 */
public final class FirmwareChecker {

    public static final String SERVER_PROPERTY = "caltenex.firmware.server";

    private static final String TAG = "FirmwareChecker";
    private static final String CATALOGUE = "catalogue.json";
    private static final int TIMEOUT_MS = 10000;

    private static final FirmwareChecker INSTANCE = new FirmwareChecker();

    /**
     * There is a single daemon thread, so checks run one at a time in call order and a pending
     * check does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "firmware-checker");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written only on the main thread inside the posted result, always together with
     * newFirmwareUrl; volatile so readers on other threads see the update.
     */
    private volatile CRPFirmwareVersionInfo newFirmware;
    private volatile URL newFirmwareUrl;

    private FirmwareChecker() {
    }

    public static FirmwareChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the check.
     *
     * @throws IllegalStateException when the firmware server's address is not set
     */
    public void checkFirmwareVersion(String version, CRPFirmwareCheckType checkType,
            CRPNewFirmwareVersionCallback callback) {
        URL catalogue;
        try {
            // serverAddress always adds a trailing slash, so a base ending in /fw becomes /fw/ and
            // resolves to /fw/catalogue.json. Without the slash, resolution would replace the last
            // path segment and give /catalogue.json.
            catalogue = new URL(new URL(serverAddress()), CATALOGUE);
        } catch (IOException e) {
            throw new IllegalStateException("Bad firmware server address: " + e.getMessage(), e);
        }
        worker.execute(() -> {
            try {
                JSONArray releases = new JSONArray(new String(download(catalogue), "UTF-8"));
                JSONObject newest = null;
                // Keeps the highest version of the requested type that is above the ring's
                // version; among equal versions the first one seen stays. Example: a ring on 1.2.0
                // with releases 1.3.0, 1.10.0 and 1.1.0 ends on 1.10.0. The mcu field is not
                // checked here; OtaManager.begin compares it.
                for (int i = 0; i < releases.length(); i++) {
                    JSONObject release = releases.getJSONObject(i);
                    String candidate = release.optString("version");
                    if (release.optInt("type") == checkType.ordinal()
                            && compareVersions(candidate, version) > 0
                            && (newest == null || compareVersions(candidate, newest.optString("version")) > 0)) {
                        newest = release;
                    }
                }
                CRPFirmwareVersionInfo info = newest == null ? null : toInfo(newest);
                // The file name is resolved against the catalogue: ring-1.3.0.bin beside
                // /fw/catalogue.json becomes /fw/ring-1.3.0.bin.
                URL image = newest == null ? null : new URL(catalogue, newest.optString("file"));
                mainHandler.post(() -> {
                    // Stored before the null-callback check, so a check made without a callback
                    // still prepares an upgrade.
                    newFirmware = info;
                    newFirmwareUrl = image;
                    if (callback == null) {
                        return;
                    }
                    if (info != null) {
                        callback.onNewVersion(info);
                    } else {
                        callback.onLatestVersion();
                    }
                });
            } catch (Exception e) {
                // Network, HTTP and JSON failures all end here. The release stored by an earlier
                // check stays as it was, and no callback runs.
                Log.w(TAG, "firmware check failed: " + e);
            }
        });
    }

    /** The release the last check found newer than the ring's, or null. */
    public CRPFirmwareVersionInfo getNewFirmware() {
        return newFirmware;
    }

    /** The address of the image of {@link #getNewFirmware()}, or null. */
    public URL getNewFirmwareUrl() {
        return newFirmwareUrl;
    }

    /** The firmware server's base address, always ending in a slash. */
    static String serverAddress() {
        // An unset or blank property is an error; no default address is used.
        String server = System.getProperty(SERVER_PROPERTY, "").trim();
        if (server.isEmpty()) {
            throw new IllegalStateException("No firmware server set (" + SERVER_PROPERTY + ")");
        }
        return server.endsWith("/") ? server : server + "/";
    }

    /** The body of a GET of that address; any answer but 200 is an IOException. */
    public static byte[] download(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // getResponseCode sends the request; any status other than 200 becomes an IOException
            // before the body is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; the body is
                // collected in 8 KB chunks.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Compares two versions number by number (1.10.0 is above 1.9.2; text between the numbers
     * is ignored, a missing number counts as 0).
     */
    static int compareVersions(String a, String b) {
        String[] left = numbers(a);
        String[] right = numbers(b);
        // Example: 1.10.0 against 1.9.2 compares 1 with 1, then 10 with 9, and returns a positive
        // result. 1.2 against 1.2.0 pads the shorter version with 0 and returns 0.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? Long.parseLong(left[i]) : 0;
            long r = i < right.length ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return Long.compare(l, r);
            }
        }
        return 0;
    }

    private static String[] numbers(String version) {
        // Every run of non-digits becomes one space, so v2.0-beta3 gives 2, 0, 3. Null or
        // digit-free text gives no numbers and so compares equal to 0.
        String digits = version == null ? "" : version.replaceAll("[^0-9]+", " ").trim();
        return digits.isEmpty() ? new String[0] : digits.split(" ");
    }

    private static CRPFirmwareVersionInfo toInfo(JSONObject release) {
        // Missing keys fall back to empty text from optString and 0 from optInt.
        CRPFirmwareVersionInfo info = new CRPFirmwareVersionInfo();
        info.setVersion(release.optString("version"));
        info.setChangeNotes(release.optString("changeNotes"));
        info.setChangeNotesEn(release.optString("changeNotesEn"));
        info.setType(release.optInt("type"));
        info.setMcu(release.optInt("mcu"));
        return info;
    }
}
