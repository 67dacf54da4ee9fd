/*
 * Walks a raw advertising record one AD structure at a time, gathering two flags across the whole
 * record: whether the vendor 16-bit service appears and whether the OTA 128-bit service appears,
 * in any structure and any order. The flags are combined only at the end, so a record with the OTA
 * service but no vendor service still yields PLATFORM_NONE.
 */
package com.caltenex.ble.scan;

import com.caltenex.ble.scan.bean.CRPScanRecordInfo;
import com.caltenex.ble.scan.bean.CRPScanRecordInfo.McuPlatform;
import com.caltenex.constant.GattConstants;

import java.util.UUID;

/**
 * Reads the platform of a ring from its advertising record (AD structures: length, type, data).
 * A ring advertises the vendor service FDDA in its 16-bit service UUID list; one that also
 * advertises the OTA service (128-bit) has a Goodix MCU, the others a Bluetrum MCU. A record
 * without FDDA gives PLATFORM_NONE.
 */
public final class CRPScanRecordParser {

    private static final int AD_UUID16_INCOMPLETE = 0x02;
    private static final int AD_UUID16_COMPLETE = 0x03;
    private static final int AD_UUID128_INCOMPLETE = 0x06;
    private static final int AD_UUID128_COMPLETE = 0x07;

    private CRPScanRecordParser() {
    }

    /** Null for a null record; otherwise the platform, PLATFORM_NONE when no ring service is seen. */
    public static CRPScanRecordInfo parseScanRecord(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int vendorService = Integer.parseInt(GattConstants.SHORT_UUID_FDDA, 16);
        boolean ring = false;
        boolean ota = false;
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // The length byte counts the type byte plus the data. A zero length (the padding that
            // fills out a record) or a length running past the array ends the walk, and flags set
            // before that still count.
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            int end = i + 1 + length;
            if (type == AD_UUID16_INCOMPLETE || type == AD_UUID16_COMPLETE) {
                // 16-bit UUIDs are stored low byte first, so DA FD reads as 0xFDDA; an odd
                // leftover byte is skipped.
                for (int j = start; j + 1 < end; j += 2) {
                    if ((((scanRecord[j + 1] & 0xFF) << 8) | (scanRecord[j] & 0xFF)) == vendorService) {
                        ring = true;
                    }
                }
            } else if (type == AD_UUID128_INCOMPLETE || type == AD_UUID128_COMPLETE) {
                // Only whole 16-byte UUIDs are read; a shorter tail is skipped.
                for (int j = start; j + 15 < end; j += 16) {
                    if (uuid128(scanRecord, j).equals(GattConstants.OTA_SERVICE_UUID)) {
                        ota = true;
                    }
                }
            }
            i = end;
        }
        if (!ring) {
            return new CRPScanRecordInfo(McuPlatform.PLATFORM_NONE);
        }
        return new CRPScanRecordInfo(ota ? McuPlatform.PLATFORM_GOODIX : McuPlatform.PLATFORM_BLUETRUM);
    }

    /** A 128-bit UUID as advertised: 16 bytes, least significant first. */
    private static UUID uuid128(byte[] record, int offset) {
        // Bytes offset to offset+7 form the low half and the next eight the high half; walking k
        // down from 7 shifts the last byte in first, so the first advertised byte ends up least
        // significant.
        long low = 0;
        long high = 0;
        for (int k = 7; k >= 0; k--) {
            low = (low << 8) | (record[offset + k] & 0xFF);
            high = (high << 8) | (record[offset + 8 + k] & 0xFF);
        }
        return new UUID(high, low);
    }
}
