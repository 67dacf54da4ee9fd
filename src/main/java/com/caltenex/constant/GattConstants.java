/*
 * Collects Bluetooth GATT identifiers and numbered sets of protocol codes as interface fields,
 * which Java makes implicitly public, static and final. The identifiers are 16-bit UUIDs held as
 * lowercase hex strings and full 128-bit UUID objects, and the codes are int and byte values. No
 * field carries behaviour. The primitive and String fields are compile-time constants copied into
 * the classes that use them, so changing a value needs those classes recompiled.
 */
package com.caltenex.constant;

import java.util.UUID;

public interface GattConstants {
    /**
     * Each short UUID holds the four lowercase hex digits of a 16-bit Bluetooth UUID, which fill
     * the first field of the standard base form, as 2902 does in CCCD_UUID below. String.equals is
     * case-sensitive, so only the same lowercase text matches.
     */
    String SHORT_UUID_FDDA = "fdda";
    String SHORT_UUID_180A = "180a";
    String SHORT_UUID_180F = "180f";
    String SHORT_UUID_180D = "180d";
    String SHORT_UUID_FDD1 = "fdd1";
    String SHORT_UUID_FDD2 = "fdd2";
    String SHORT_UUID_FDD3 = "fdd3";
    String SHORT_UUID_2A19 = "2a19";
    String SHORT_UUID_2A28 = "2a28";
    String SHORT_UUID_2A29 = "2a29";
    String SHORT_UUID_2A24 = "2a24";
    String SHORT_UUID_2A37 = "2a37";
    String SHORT_UUID_FDD5 = "fdd5";
    String SHORT_UUID_FDD6 = "fdd6";
    String DFU = "dfu";

    /**
     * UUID.fromString runs when the interface is initialized, so these three are not compile-time
     * constants, and a malformed string would throw IllegalArgumentException at that point.
     */
    UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    UUID OTA_SERVICE_UUID = UUID.fromString("a6ed0402-d344-460a-8075-b9e8ec90d71b");
    /**
     * Matches OTA_SERVICE_UUID in every digit except the end of the first field, where 0403 stands
     * against 0402.
     */
    UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("a6ed0403-d344-460a-8075-b9e8ec90d71b");

    // The values below are kept in sets in their declaration order; each name gives its set and its value.
    int FIRST_SET_6 = 6;
    /**
     * Java bytes are signed, so 0xFD is stored as 253 - 256 = -3 and 0xDA as 218 - 256 = -38. A
     * received byte compared with the literal 0xFD is widened to an int between -128 and 127 and
     * can never equal 253. Compare it with this constant, or mask it with & 0xFF first.
     */
    byte FIRST_SET_0XFD = -3;
    byte FIRST_SET_0XDA = -38;
    int FIRST_SET_20 = 20;
    byte FIRST_SET_16 = 16;
    byte FIRST_SET_32 = 32;
    int FIRST_SET_512 = 512;
    int FIRST_SET_3 = 3;
    int FIRST_SET_4 = 4;

    byte SECOND_SET_0XF1 = -15;
    byte SECOND_SET_0XF2 = -14;

    byte THIRD_SET_1 = 1;
    byte THIRD_SET_2 = 2;
    byte THIRD_SET_3 = 3;
    byte THIRD_SET_4 = 4;
    byte THIRD_SET_5 = 5;
    byte THIRD_SET_6 = 6;
    byte THIRD_SET_7 = 7;
    byte THIRD_SET_9 = 9;

    byte FOURTH_SET_0 = 0;
    byte FOURTH_SET_1 = 1;
    byte FOURTH_SET_2 = 2;
    byte FOURTH_SET_3 = 3;
    byte FOURTH_SET_4 = 4;
    byte FOURTH_SET_5 = 5;
    byte FOURTH_SET_6 = 6;
    byte FOURTH_SET_7 = 7;
    byte FOURTH_SET_8 = 8;
    byte FOURTH_SET_9 = 9;
    byte FOURTH_SET_10 = 10;
    byte FOURTH_SET_11 = 11;
    byte FOURTH_SET_12 = 12;
    byte FOURTH_SET_13 = 13;
    /**
     * Shares the value 13 with FOURTH_SET_13, as 14_ALT does with 14, so one switch cannot use
     * both names of a pair as case labels.
     */
    byte FOURTH_SET_13_ALT = 13;
    byte FOURTH_SET_14 = 14;
    byte FOURTH_SET_14_ALT = 14;
    byte FOURTH_SET_15 = 15;
    byte FOURTH_SET_16 = 16;
    byte FOURTH_SET_17 = 17;
    byte FOURTH_SET_18 = 18;
    byte FOURTH_SET_19 = 19;
    byte FOURTH_SET_20 = 20;
    byte FOURTH_SET_21 = 21;
    byte FOURTH_SET_22 = 22;
    byte FOURTH_SET_23 = 23;
    byte FOURTH_SET_24 = 24;
    byte FOURTH_SET_25 = 25;

    byte FIFTH_SET_15 = 15;
    byte FIFTH_SET_35 = 35;
    byte FIFTH_SET_16 = 16;
    byte FIFTH_SET_17 = 17;
    byte FIFTH_SET_26 = 26;
    byte FIFTH_SET_40 = 40;
    byte FIFTH_SET_20 = 20;
    byte FIFTH_SET_22 = 22;
    byte FIFTH_SET_32 = 32;
    byte FIFTH_SET_29 = 29;
    byte FIFTH_SET_18 = 18;
    byte FIFTH_SET_34 = 34;
    byte FIFTH_SET_23 = 23;
    byte FIFTH_SET_37 = 37;
    byte FIFTH_SET_27 = 27;
    byte FIFTH_SET_33 = 33;
    byte FIFTH_SET_38 = 38;
    byte FIFTH_SET_34_ALT = 34;
    byte FIFTH_SET_39 = 39;
    byte FIFTH_SET_25 = 25;
    byte FIFTH_SET_36 = 36;
    byte FIFTH_SET_41 = 41;
    byte FIFTH_SET_37_ALT = 37;
    byte FIFTH_SET_42 = 42;
    byte FIFTH_SET_38_ALT = 38;
    byte FIFTH_SET_44 = 44;
    byte FIFTH_SET_43 = 43;
    byte FIFTH_SET_39_ALT = 39;
    byte FIFTH_SET_45 = 45;
    byte FIFTH_SET_47 = 47;
    byte FIFTH_SET_32_ALT = 32;
    byte FIFTH_SET_48 = 48;
    byte FIFTH_SET_40_ALT = 40;

    byte SIXTH_SET_0 = 0;
    byte SIXTH_SET_1 = 1;
    byte SIXTH_SET_2 = 2;
    byte SIXTH_SET_3 = 3;
    byte SIXTH_SET_4 = 4;
    byte SIXTH_SET_5 = 5;
    byte SIXTH_SET_6 = 6;
    byte SIXTH_SET_7 = 7;
    byte SIXTH_SET_8 = 8;
    byte SIXTH_SET_9 = 9;
    byte SIXTH_SET_10 = 10;
    byte SIXTH_SET_12 = 12;
    byte SIXTH_SET_13 = 13;
    byte SIXTH_SET_14 = 14;
    byte SIXTH_SET_22 = 22;
    byte SIXTH_SET_23 = 23;
    byte SIXTH_SET_27 = 27;

    byte SEVENTH_SET_0 = 0;
    byte SEVENTH_SET_1 = 1;
    byte SEVENTH_SET_2 = 2;
    byte SEVENTH_SET_3 = 3;
    byte SEVENTH_SET_4 = 4;
    byte SEVENTH_SET_5 = 5;

    byte EIGHTH_SET_0 = 0;
    byte EIGHTH_SET_1 = 1;
    byte EIGHTH_SET_2 = 2;
    byte EIGHTH_SET_3 = 3;
    byte EIGHTH_SET_6 = 6;
    byte EIGHTH_SET_7 = 7;
    byte EIGHTH_SET_8 = 8;

    byte NINTH_SET_2 = 2;
    byte NINTH_SET_3 = 3;
    byte NINTH_SET_5 = 5;
    byte NINTH_SET_6 = 6;
    byte NINTH_SET_8 = 8;
    byte NINTH_SET_11 = 11;
    byte NINTH_SET_12 = 12;
    byte NINTH_SET_13 = 13;
    byte NINTH_SET_14 = 14;

    byte TENTH_SET_0 = 0;
    byte TENTH_SET_1 = 1;
    byte TENTH_SET_2 = 2;
    byte TENTH_SET_3 = 3;
    byte TENTH_SET_4 = 4;
    byte TENTH_SET_5 = 5;
    byte TENTH_SET_6 = 6;
    byte TENTH_SET_7 = 7;
    byte TENTH_SET_8 = 8;
    byte TENTH_SET_9 = 9;
    byte TENTH_SET_10 = 10;
    byte TENTH_SET_11 = 11;
    byte TENTH_SET_12 = 12;
    byte TENTH_SET_13 = 13;
    byte TENTH_SET_14 = 14;

    /**
     * Stores 0xFF as -1, and masking with & 0xFF turns it back into 255.
     */
    byte ELEVENTH_SET_0XFF = -1;
    byte ELEVENTH_SET_0 = 0;
    byte ELEVENTH_SET_1 = 1;
    byte ELEVENTH_SET_2 = 2;
}
