/*
 * Picks which data types to pull from a connected watch through the vendor SDK and how to clear
 * each one afterwards. buildSyncQueue probes YCBTClient.isSupportFunction for each capability and
 * returns an ordered list of SyncEntry items. deleteTypeForSyncType maps each queued type to the
 * code used to delete it, and isSyncFailureCode classifies a pull's result code. The class holds
 * no state.
 */
package com.ralrivia.sleep.healthwear;

import com.yucheng.ycbtsdk.YCBTClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 第三方手表整包拉取队列（厂商 SDK 类型 + 删除类型对照）。
 */
final class HealthWearVendorSync {

    /**
     * One queued pull: a vendor data type code and a customize flag. In this queue only the 3445
     * entry sets the flag to true.
     */
    final static class SyncEntry {
        final int dataType;
        final boolean customize;

        SyncEntry(int dataType, boolean customize) {
            this.dataType = dataType;
            this.customize = customize;
        }
    }

    private HealthWearVendorSync() {}

    /**
     * The list follows the order of the checks and adds each type at most once; it is empty when
     * no capability is supported. Example: a watch reporting only heart rate and temperature
     * yields [1286, 1289].
     */
    static List<SyncEntry> buildSyncQueue() {
        List<SyncEntry> queue = new ArrayList<>();
        if (YCBTClient.isSupportFunction("isHasStepCount")) {
            queue.add(new SyncEntry(1282, false));
        }
        if (YCBTClient.isSupportFunction("isHasSleep")) {
            queue.add(new SyncEntry(1284, false));
        }
        if (YCBTClient.isSupportFunction("isHasHeartRate")) {
            queue.add(new SyncEntry(1286, false));
        }
        if (YCBTClient.isSupportFunction("isHasBlood")) {
            queue.add(new SyncEntry(1288, false));
        }
        // Any one of these four flags is enough, and 1289 is still added only once.
        if (YCBTClient.isSupportFunction("isHasRespiratoryRate")
                || YCBTClient.isSupportFunction("isHasBloodOxygen")
                || YCBTClient.isSupportFunction("isHasTemp")
                || YCBTClient.isSupportFunction("isHasBloodSugar")) {
            queue.add(new SyncEntry(1289, false));
        }
        if (YCBTClient.isSupportFunction("isHasUricAcidMeasurement")
                || YCBTClient.isSupportFunction("isHasImpreciseBloodFat")
                || YCBTClient.isSupportFunction("IS_HAS_PRECISION_BLOOD_KETONE")
                || YCBTClient.isSupportFunction("IS_HAS_PRECISION_BLOOD_GLUCOSE")
                || YCBTClient.isSupportFunction("IS_HAS_PRECISION_LIPIDS")
                || YCBTClient.isSupportFunction("IS_HAS_PRECISION_URIC_ACID")) {
            queue.add(new SyncEntry(1327, false));
        }
        if (YCBTClient.isSupportFunction("IS_HAS_LOCAL_SPORT_DATA")) {
            queue.add(new SyncEntry(1325, false));
        }
        if (YCBTClient.isSupportFunction("isHasPhysiotherapy")) {
            queue.add(new SyncEntry(3445, true));
        }
        if (YCBTClient.isSupportFunction("isHasPressure")) {
            queue.add(new SyncEntry(1331, false));
        }
        return queue;
    }

    /**
     * Covers exactly the nine types buildSyncQueue can add, and 3445 deletes with its own code.
     * Any other input returns null, so callers must check before unboxing.
     */
    static Integer deleteTypeForSyncType(int dataType) {
        switch (dataType) {
            case 1282:
                return 1344;
            case 1284:
                return 1345;
            case 1286:
                return 1346;
            case 3445:
                return 3445;
            case 1288:
                return 1347;
            case 1289:
                return 1348;
            case 1325:
                return 1355;
            case 1327:
                return 1356;
            case 1331:
                return 1358;
            default:
                return null;
        }
    }

    /**
     * Both 0 and -4 count as non-failure; any other value, such as -1, returns true.
     */
    static boolean isSyncFailureCode(int code) {
        return code != 0 && code != -4;
    }
}
