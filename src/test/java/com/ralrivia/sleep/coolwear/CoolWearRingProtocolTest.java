/*
 * Unit tests for a static ring protocol codec. buildPacket frames a command, and the tryParse,
 * tryScan and tryExtract methods read framed notifications, bare payloads and mixed buffers into
 * bridge maps, returning null when they find nothing usable. Test bytes are built with the
 * little-endian writer B and the helpers lastData and stages. Expected maps are compared by their
 * string form, so key order matters. Timestamps are seconds counted from T and come back as
 * milliseconds in night records.
 */
package com.ralrivia.sleep.coolwear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.Test;

// Plain JUnit: the protocol needs no Android runtime, only the bridge's Java maps and arrays.
public class CoolWearRingProtocolTest {
  /**
   * Base time in seconds; in a night record 1700000000 s becomes 1700000000000 ms.
   */
  private static final long T = 1700000000L;

  /** Little-endian bytes: u8, u16 and u32 fields in order. */
  private static final class B {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    B u8(int... v) {
      // ByteArrayOutputStream.write keeps only the low 8 bits of each int.
      for (int x : v) out.write(x);
      return this;
    }

    B u16(int... v) {
      // Low byte first, then high byte.
      for (int x : v) u8(x & 0xff, (x >> 8) & 0xff);
      return this;
    }

    B u32(long... v) {
      // x >> 16 supplies the high half, and u16 masks each byte, so values up to 0xFFFFFFFF
      // round-trip.
      for (long x : v) u16((int) (x & 0xffff), (int) (x >> 16));
      return this;
    }

    B bytes(byte[] v) {
      out.writeBytes(v);
      return this;
    }

    byte[] get() {
      return out.toByteArray();
    }
  }

  /** A 0x70 last-data block: steps, heart rate, SpO2, then awake/deep/light/REM minutes, fatigue, anxiety. */
  private static B lastData(B b, long steps, int hr, int spo2, int awake, int deep, int light, int rem, int fatigue, int anxiety) {
    // A 22-byte block: u16, u32 steps, two u8, then seven u16 (a leading zero and the six minute
    // and score fields).
    return b.u16(0).u32(steps).u8(hr, spo2).u16(0, awake, deep, light, rem, fatigue, anxiety);
  }

  /**
   * A count byte, then a status byte and a u32 timestamp for each stage: 1 + 5n bytes.
   */
  private static B stages(B b, int[] status, long[] ts) {
    b.u8(status.length);
    for (int i = 0; i < status.length; i++) b.u8(status[i]).u32(ts[i]);
    return b;
  }

  private static WritableMap stage(int status, double ts) {
    WritableMap m = Arguments.createMap();
    m.putInt("status", status);
    m.putDouble("timestamp", ts);
    return m;
  }

  private static WritableArray array(WritableMap... maps) {
    WritableArray a = Arguments.createArray();
    for (WritableMap m : maps) a.pushMap(m);
    return a;
  }

  @Test
  public void buildsACommandFrame() {
    // The bytes are 00 01 01, seven zeros, length 01 (the command alone), command 0x41, then
    // checksum 0xBB = ~(01 + 01 + 01 + 41) & 0xFF.
    assertArrayEquals(new B().u8(0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0x01, 0x41, 0xBB).get(), CoolWearRingProtocol.buildPacket(0x41, null));
    // Length counts the command; the checksum is ~(01+01+03+41+6E+01) = 0x4A.
    assertArrayEquals(new B().u8(0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0x03, 0x41, 0x6E, 0x01, 0x4A).get(),
        CoolWearRingProtocol.buildPacket(0x41, new byte[] {0x6E, 0x01}));
  }

  @Test
  public void parsesFramedNotifications() {
    // Payload: four zero bytes, heart rate 72, SpO2 98, then temperature 366 in tenths, read as
    // 36.6.
    byte[] health = CoolWearRingProtocol.buildPacket(0x41, new B().u8(0, 0, 0, 0, 72, 98).u16(366).get());
    assertEquals("{\"heartRate\":72,\"spo2\":98,\"temperature\":36.6}", String.valueOf(CoolWearRingProtocol.tryParseHealthNotify(health)));

    // Fatigue 320 and anxiety 500 each come back with a level label.
    byte[] measure = CoolWearRingProtocol.buildPacket(0x05, new B().u8(72, 97).u16(320, 500).get());
    assertEquals("{\"heartRate\":72,\"spo2\":97,\"fatigue\":320,\"fatigueLevel\":\"轻度疲劳\",\"anxiety\":500,\"anxietyLevel\":\"轻度焦虑\"}",
        String.valueOf(CoolWearRingProtocol.tryParseMeasureNotify(measure)));
    // Ten bytes or more are read past a four-byte prefix first.
    byte[] prefixed = CoolWearRingProtocol.buildPacket(0x05, new B().u8(1, 2, 3, 4, 80, 99).u16(0xFFFF, 1200).get());
    assertEquals("{\"heartRate\":80,\"spo2\":99,\"anxiety\":1200,\"anxietyLevel\":\"重度焦虑\"}",
        String.valueOf(CoolWearRingProtocol.tryParseMeasureNotify(prefixed)));

    // 20 + 90 + 200 + 80 = 390 minutes in total; fatigue 0xFFFF and anxiety 0 do not appear in the
    // map.
    byte[] last = CoolWearRingProtocol.buildPacket(0x70, lastData(new B(), 5234, 60, 96, 20, 90, 200, 80, 0xFFFF, 0).get());
    assertEquals("{\"steps\":5234,\"sleepAwakeMinutes\":20,\"sleepDeepMinutes\":90,\"sleepLightMinutes\":200,\"sleepRemMinutes\":80,"
        + "\"sleepTotalMinutes\":390,\"sleepStage\":\"light\",\"heartRate\":60,\"spo2\":96}",
        String.valueOf(CoolWearRingProtocol.tryParseLastDataNotify(last)));

    // Status 1 lasts from T to T+1800 (30 min, counted as light) and status 2 from T+1800 to
    // T+5400 (60 min, deep); the total is 90.
    byte[] sleep = CoolWearRingProtocol.buildPacket(0x15, stages(new B(), new int[] {1, 2, 0}, new long[] {T, T + 1800, T + 5400}).get());
    ReadableMap s = CoolWearRingProtocol.tryParseSleepMonitorNotify(sleep);
    assertEquals(3, s.getArray("sleepStages").size());
    assertEquals("awake", s.getString("sleepStage"));
    assertEquals(60, s.getInt("sleepDeepMinutes"));
    assertEquals(30, s.getInt("sleepLightMinutes"));
    assertEquals(90, s.getInt("sleepTotalMinutes"));
  }

  @Test
  public void framedParsersRejectWrongCommandsShortFramesAndEmptyBlocks() {
    byte[] health = CoolWearRingProtocol.buildPacket(0x41, new B().u8(0, 0, 0, 0, 72, 98).u16(366).get());
    assertNull(CoolWearRingProtocol.tryParseMeasureNotify(health));
    // Eleven bytes end at the length byte, before the command.
    assertNull(CoolWearRingProtocol.tryParseHealthNotify(java.util.Arrays.copyOf(health, 11)));
    // The length byte claims more payload than the frame holds.
    byte[] cut = java.util.Arrays.copyOf(health, 16);
    assertNull(CoolWearRingProtocol.tryParseHealthNotify(cut));
    // A well-formed frame whose eight payload bytes are all zero still yields null.
    assertNull(CoolWearRingProtocol.tryParseHealthNotify(CoolWearRingProtocol.buildPacket(0x41, new byte[8])));
    // A sleep frame whose stage count is zero.
    assertNull(CoolWearRingProtocol.tryParseSleepMonitorNotify(CoolWearRingProtocol.buildPacket(0x15, new byte[] {0})));
  }

  @Test
  public void parsesUnframedData() {
    byte[] block = lastData(new B(), 0, 0, 0, 20, 90, 200, 80, 0xFFFF, 0).get();
    assertEquals(390, CoolWearRingProtocol.tryParseRawPayloads(block).getInt("sleepTotalMinutes"));
    // A bare measure payload: 72, 97, fatigue 0xFFFF, anxiety 500.
    assertEquals(500, CoolWearRingProtocol.tryParseRawPayloads(new B().u8(72, 97).u16(0xFFFF, 500).get()).getInt("anxiety"));

    // A measure subframe (length 7, command 05) inside other bytes.
    byte[] mixed = new B().u8(0xAA, 0xBB, 0x07, 0x05, 72, 97).u16(0xFFFF, 500).u8(0xCC, 0xDD).get();
    assertEquals(500, CoolWearRingProtocol.tryParseLenient(mixed).getInt("anxiety"));

    // Of two 0x70 windows, the larger trustworthy sleep total wins.
    byte[] two = lastData(lastData(new B(), 0, 0, 0, 10, 60, 120, 30, 0xFFFF, 0), 0, 0, 0, 20, 90, 200, 80, 0xFFFF, 0).get();
    assertEquals(390, CoolWearRingProtocol.tryScanLastDataPayload(two).getInt("sleepTotalMinutes"));

    // The nearest heart-rate/SpO2 pair: 150 then 30 do not fit, 72 beside 97 does.
    assertEquals("{\"heartRate\":72,\"spo2\":97}",
        String.valueOf(CoolWearRingProtocol.tryScanVitalsFromMix(new B().u8(0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 72, 97).get())));

    // A 45 00 anchor: deep is the anchor itself (69), light at +8, awake at +14.
    byte[] anchors = new B().u8(new int[6]).u16(0x45, 0, 0, 0, 200, 0, 0, 20).u8(new int[14]).get();
    assertEquals("{\"sleepAwakeMinutes\":20,\"sleepDeepMinutes\":69,\"sleepLightMinutes\":200,\"sleepRemMinutes\":0,"
        + "\"sleepTotalMinutes\":289,\"sleepStage\":\"light\"}", String.valueOf(CoolWearRingProtocol.tryScanMixSleepAnchors(anchors)));
  }

  @Test
  public void readsSleepRecords() {
    // Start and end seconds ahead of the block give a night of 480 minutes; the repeat is dropped.
    byte[] night = lastData(new B().u32(T, T + 28800), 0, 0, 0, 20, 90, 200, 80, 0xFFFF, 0).get();
    byte[] twice = new B().bytes(night).bytes(night).get();
    List<WritableMap> records = CoolWearRingProtocol.scanAllA3SleepNightRecords(twice);
    assertEquals(1, records.size());
    assertEquals("{\"sleepNightRecord\":true,\"sleepTotalMinutes\":480,\"sleepDeepMinutes\":90,\"sleepLightMinutes\":200,"
        + "\"sleepRemMinutes\":80,\"sleepAwakeMinutes\":20,\"sleepEndTimeMs\":1700028800000,\"sleepStartTimeMs\":1700000000000,"
        + "\"sleepStage\":\"light\"}", String.valueOf(records.get(0)));
    // The single-record parser returns the same map as the first record the scan finds.
    assertEquals(String.valueOf(records.get(0)), String.valueOf(CoolWearRingProtocol.tryParseA3SleepNightRecord(twice)));

    // The same three stages follow a four-byte prefix; here the stage label comes out deep, where
    // the framed case gave awake.
    byte[] stageBuf = new B().u8(0, 0, 0x10, 0x15).bytes(stages(new B(), new int[] {1, 2, 0}, new long[] {T, T + 1800, T + 5400}).get()).get();
    ReadableMap fromBuf = CoolWearRingProtocol.tryParseA3SleepStagesFromBuffer(stageBuf);
    assertEquals(3, fromBuf.getArray("sleepStages").size());
    assertEquals(90, fromBuf.getInt("sleepTotalMinutes"));
    assertEquals("deep", fromBuf.getString("sleepStage"));

    // Bytes 00 A3 open the summary, with the 0x45 anchor at byte 4 giving the same 289 total;
    // clearing byte 1 makes the parser return null.
    byte[] a3 = new B().u8(0x00, 0xA3, 0, 0).u16(0x45, 0, 0, 0, 200, 0, 0, 20).u8(new int[16]).get();
    assertEquals(289, CoolWearRingProtocol.tryParseA3SleepSummary(a3).getInt("sleepTotalMinutes"));
    a3[1] = 0x00;
    assertNull(CoolWearRingProtocol.tryParseA3SleepSummary(a3));

    // A 3C 00 light anchor (60) with awake at +6, REM at +15 and the 2C 00 deep marker (44) at +20.
    B compact = new B().u8(new int[4]).u16(0x3C, 0, 0, 10).u8(0, 0, 0, 0, 0, 0, 0).u16(30).u8(0).u16(0x2C);
    // Pads the buffer to 60 bytes; the total is 60 + 44 + 30 + 10 = 144.
    byte[] merge = compact.u8(new int[60 - compact.get().length]).get();
    assertEquals("{\"sleepAwakeMinutes\":10,\"sleepDeepMinutes\":44,\"sleepLightMinutes\":60,\"sleepRemMinutes\":30,"
        + "\"sleepTotalMinutes\":144,\"sleepStage\":\"light\"}", String.valueOf(CoolWearRingProtocol.tryExtractCompactSleepFromMerge(merge)));
    // The partial head reads only light, awake and REM, without deep or a total.
    assertEquals("{\"sleepLightMinutes\":60,\"sleepAwakeMinutes\":10,\"sleepRemMinutes\":30}",
        String.valueOf(CoolWearRingProtocol.tryExtractPartialSleepHead(merge)));
  }

  @Test
  public void untrustworthySleepMinutesAreLeftOut() {
    // Awake 20, deep 100, light 40, REM 40: plausible, but light under 45 with deep over twice light.
    ReadableMap m = CoolWearRingProtocol.tryParseRawPayloads(lastData(new B(), 0, 0, 0, 20, 100, 40, 40, 350, 0).get());
    assertFalse(m.hasKey("sleepTotalMinutes"));
    assertEquals("轻度疲劳", m.getString("fatigueLevel"));
    // Light alone is one bucket: no night record.
    assertEquals(0, CoolWearRingProtocol.scanAllA3SleepNightRecords(
        lastData(new B().u32(T, T + 28800), 0, 0, 0, 0, 0, 120, 0, 0xFFFF, 0).get()).size());
  }

  @Test
  public void mergesStageArraysAndCountsMinutes() {
    WritableArray a = array(stage(1, 100), stage(2, 200));
    WritableArray b = array(stage(3, 200.4), stage(0, 50));
    // The entries at 200 and 200.4 collapse into one that keeps status 3 from the second array;
    // the rest are sorted by timestamp.
    assertEquals("[{\"status\":0,\"timestamp\":50},{\"status\":1,\"timestamp\":100},{\"status\":3,\"timestamp\":200.4}]",
        String.valueOf(CoolWearRingProtocol.mergeStageArrays(a, b)));

    // The result holds status 2 minutes, then status 1, then status 3, then a zero; the last stage
    // adds no time.
    assertArrayEquals(new int[] {60, 30, 0, 0}, CoolWearRingProtocol.minutesFromSleepStages(
        (com.facebook.react.bridge.ReadableArray) array(stage(1, T), stage(2, T + 1800), stage(0, T + 5400))));
    // A gap over four hours counts as one minute; 89 s round to 1, 90 s to 2.
    assertArrayEquals(new int[] {1, 1, 2, 0}, CoolWearRingProtocol.minutesFromSleepStages(
        (com.facebook.react.bridge.ReadableArray) array(stage(2, 0), stage(1, 20000), stage(3, 20089), stage(0, 20179))));

    assertEquals("rem", CoolWearRingProtocol.deriveSleepStageLabel(60, 200, 200, 0));
    assertEquals("awake", CoolWearRingProtocol.deriveSleepStageLabel(-5, 10, 0, 30));
  }
}
