/*
 * Encodes outgoing command frames for a sleep-tracking ring and decodes its notification bytes
 * into React Native maps of heart rate, SpO2, temperature, steps, fatigue, anxiety and sleep
 * minutes. Outgoing bytes come only from buildPacket, while decoding runs two ways: strict parsers
 * read a payload at the fixed offset that buildPacket's layout implies, and scanners slide across
 * arbitrary buffers looking for length-plus-command sub-frames, stage records or fixed byte
 * anchors. Each decoded candidate passes the isPlausible* range checks and
 * isTrustworthyRingSleepSummary before it is kept, and scanners keep the candidate with the
 * largest total. Sleep stage lists are merged by timestamp and turned into per-bucket minutes by
 * minutesFromSleepStages. No state is shared between calls.
 */
package com.ralrivia.sleep.coolwear;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

final class CoolWearRingProtocol {
  /**
   * Command bytes sit right after the inner length byte: buildPacket writes them at packet index
   * 11, and tryParseRingNotify and the lenient scanners compare against them there.
   */
  static final int CMD_SYNC_HEALTH = 0x41;
  static final int CMD_SYNC_MEASURE = 0x05;
  static final int CMD_SYNC_LAST_DATA = 0x70;
  /** 睡眠分期（状态 + 时间戳） */
  static final int CMD_SYNC_SLEEP_MONITOR = 0x15;
  /** 睡眠辅助开关 */
  static final int CMD_SYNC_ASSIST_SWITCH = 0x20;

  private CoolWearRingProtocol() {}

  /**
   * Returns payloadLen + 13 bytes: a leading 0x00, an 11 + payloadLen byte frame, and a one-byte
   * complemented checksum. For cmd 0x41 with no payload the result is 00 01 01 00 00 00 00 00 00
   * 00 01 41 BB, because 1 + 1 + 1 + 0x41 = 0x44 and ~0x44 = 0xBB. A null payload is treated as
   * empty.
   */
  static byte[] buildPacket(int cmd, byte[] payload) {
    int payloadLen = payload != null ? payload.length : 0;
    byte[] inner = new byte[2 + payloadLen];
    // The inner length counts the command byte plus the payload, so a 2-byte payload gives 3; the
    // & 0xff wraps it for payloads longer than 254 bytes.
    inner[0] = (byte) ((payloadLen + 1) & 0xff);
    inner[1] = (byte) (cmd & 0xff);
    if (payloadLen > 0) {
      System.arraycopy(payload, 0, inner, 2, payloadLen);
    }
    // Bytes 0 and 1 are 0x01, and bytes 2 to 8 stay zero. The inner block starts at frame index 9,
    // which becomes packet index 10 once the leading zero is prepended.
    byte[] frame = new byte[11 + payloadLen];
    frame[0] = 0x01;
    frame[1] = 0x01;
    frame[5] = 0x00;
    System.arraycopy(inner, 0, frame, 9, inner.length);
    // The checksum covers every frame byte, header and inner block alike, summed modulo 256.
    int checksum = 0;
    for (int i = 0; i < frame.length; i++) {
      checksum = (checksum + (frame[i] & 0xff)) & 0xff;
    }
    byte[] withCheck = new byte[frame.length + 1];
    System.arraycopy(frame, 0, withCheck, 0, frame.length);
    withCheck[withCheck.length - 1] = (byte) (~checksum & 0xff);
    byte[] packet = new byte[withCheck.length + 1];
    // The extra leading zero shifts everything by one, which is why the notify parser reads length
    // at index 10 and command at index 11.
    packet[0] = 0x00;
    System.arraycopy(withCheck, 0, packet, 1, withCheck.length);
    return packet;
  }

  /**
   * Each of these four entry points accepts only a frame whose command byte matches its own
   * constant. Otherwise it returns null.
   */
  @Nullable
  static WritableMap tryParseHealthNotify(@Nullable byte[] data) {
    return tryParseRingNotify(data, CMD_SYNC_HEALTH);
  }

  @Nullable
  static WritableMap tryParseMeasureNotify(@Nullable byte[] data) {
    return tryParseRingNotify(data, CMD_SYNC_MEASURE);
  }

  @Nullable
  static WritableMap tryParseLastDataNotify(@Nullable byte[] data) {
    return tryParseRingNotify(data, CMD_SYNC_LAST_DATA);
  }

  @Nullable
  static WritableMap tryParseSleepMonitorNotify(@Nullable byte[] data) {
    return tryParseRingNotify(data, CMD_SYNC_SLEEP_MONITOR);
  }

  /**
   * 对整段 payload 从偏移 0 直接解析（不依赖帧头）。
   */
  @Nullable
  static WritableMap tryParseRawPayloads(@Nullable byte[] data) {
    // The whole buffer is tried as a 0x70 record first, then as a measure record. A 0x70 result
    // counts only if it has a fatigue or anxiety level or positive sleep minutes, so heart rate or
    // steps alone fall through to the measure attempt.
    if (data == null) return null;
    if (data.length >= 22) {
      WritableMap m = parseLastDataPayload(data, 0, data.length);
      if (m != null && (m.hasKey("anxietyLevel") || m.hasKey("fatigueLevel")
        || (m.hasKey("sleepTotalMinutes") && m.getInt("sleepTotalMinutes") > 0))) {
        return m;
      }
    }
    if (data.length >= 6) {
      WritableMap m = parseMeasurePayload(data, 0, data.length);
      if (m != null && (m.hasKey("anxietyLevel") || m.hasKey("fatigueLevel") || m.hasKey("heartRate") || m.hasKey("spo2"))) {
        return m;
      }
    }
    return null;
  }

  /**
   * 在 payload 中按「长度 + 命令」扫描子帧，返回最可信的睡眠/生理解析结果。
   */
  @Nullable
  static WritableMap tryParseLenient(@Nullable byte[] data) {
    // Eight bytes is the smallest window the loop needs: a length byte, a command byte and a
    // six-byte measure payload.
    if (data == null || data.length < 8) return null;
    WritableMap best = null;
    for (int i = 0; i <= data.length - 8; i++) {
      int pktLen = data[i] & 0xff;
      // Lengths outside 1..48 are skipped. A 0x70 record needs 22 payload bytes, so its length
      // byte is 23.
      if (pktLen < 1 || pktLen > 48) continue;
      int cmd = data[i + 1] & 0xff;
      int payloadLen = pktLen - 1;
      int payloadOff = i + 2;
      if (payloadOff + payloadLen > data.length) continue;
      WritableMap m = null;
      if (cmd == CMD_SYNC_MEASURE && payloadLen >= 6) {
        m = parseMeasurePayload(data, payloadOff, payloadLen);
      } else if (cmd == CMD_SYNC_LAST_DATA && payloadLen >= 22) {
        m = parseLastDataPayload(data, payloadOff, payloadLen);
      } else if (cmd == CMD_SYNC_SLEEP_MONITOR && payloadLen >= 1) {
        m = parseSleepMonitorPayload(data, payloadOff, payloadLen);
      } else if (cmd == CMD_SYNC_HEALTH && payloadLen >= 8) {
        m = parseHealthPayload(data, payloadOff, payloadLen);
      }
      if (m == null) continue;
      // The first candidate with stages, positive sleep minutes, fatigue or anxiety is returned at
      // once. Weaker candidates only overwrite best, so when nothing strong is found the last weak
      // one found is returned.
      if (m.hasKey("sleepStages")
        || (m.hasKey("sleepTotalMinutes") && m.getInt("sleepTotalMinutes") > 0)
        || m.hasKey("anxietyLevel")
        || m.hasKey("fatigueLevel")) {
        return m;
      }
      best = m;
    }
    return best;
  }

  @Nullable
  private static WritableMap tryParseRingNotify(@Nullable byte[] data, int expectedCmd) {
    // Needs at least the leading zero, the frame header, the length byte at index 10 and the
    // command byte at index 11. The declared payload must also fit inside the buffer.
    if (data == null || data.length < 12) return null;
    try {
      if (10 >= data.length) return null;
      if (12 >= data.length) return null;
      int pktLen = data[10] & 0xff;
      int cmd = data[11] & 0xff;
      if (cmd != expectedCmd) return null;
      int payloadLen = pktLen - 1;
      int payloadStart = 12;
      if (payloadStart + payloadLen > data.length) return null;
      if (cmd == CMD_SYNC_MEASURE) {
        return parseMeasurePayload(data, payloadStart, payloadLen);
      }
      if (cmd == CMD_SYNC_LAST_DATA) {
        return parseLastDataPayload(data, payloadStart, payloadLen);
      }
      if (cmd == CMD_SYNC_SLEEP_MONITOR) {
        return parseSleepMonitorPayload(data, payloadStart, payloadLen);
      }
      // Callers pass only the four command constants, so this fall-through is reached for
      // CMD_SYNC_HEALTH.
      return parseHealthPayload(data, payloadStart, payloadLen);
    } catch (Exception ignored) {
      return null;
    }
  }

  @Nullable
  private static WritableMap parseHealthPayload(byte[] data, int off, int len) {
    // The eight bytes are used only when at least one of them is nonzero. The loop returns on the
    // first nonzero byte, so it acts as an all-zero check.
    if (len < 8 || off + 8 > data.length) return null;
    for (int i = 0; i < 8; i++) {
      if (data[off + i] != 0) {
        int hr = data[off + 4] & 0xff;
        int spo2 = data[off + 5] & 0xff;
        int tempLo = data[off + 6] & 0xff;
        int tempHi = data[off + 7] & 0xff;
        // Temperature is a signed little-endian 16-bit value in tenths of a degree. Low byte 0x6E
        // with high byte 0x01 gives 366, which is 36.6. Zero or negative readings are dropped.
        int raw16 = (tempHi << 8) | tempLo;
        int signed16 = raw16 > 32767 ? raw16 - 65536 : raw16;
        double temperature = signed16 / 10.0;
        WritableMap m = Arguments.createMap();
        if (isPlausibleHeartRate(hr)) m.putInt("heartRate", hr);
        if (isPlausibleSpo2(spo2)) m.putInt("spo2", spo2);
        if (temperature > 0) m.putDouble("temperature", temperature);
        return m.hasKey("heartRate") || m.hasKey("spo2") || m.hasKey("temperature") ? m : null;
      }
    }
    return null;
  }

  @Nullable
  private static WritableMap parseMeasurePayload(byte[] data, int off, int len) {
    // A ten-byte or longer payload is read first at offset +4. If that yields nothing usable, it
    // is read again from offset 0.
    if (len >= 10) {
      WritableMap m = parseMeasurePayloadAt(data, off + 4, len - 4);
      if (m != null) return m;
    }
    if (len >= 6) {
      return parseMeasurePayloadAt(data, off, len);
    }
    return null;
  }

  @Nullable
  private static WritableMap parseMeasurePayloadAt(byte[] data, int off, int len) {
    // Layout: heart rate at +0, SpO2 at +1, fatigue at +2 and anxiety at +4, both as little-endian
    // u16. An all-zero six-byte window returns null.
    if (len < 6 || off + 6 > data.length) return null;
    for (int i = 0; i < 6; i++) {
      if (data[off + i] != 0) {
        int hr = data[off] & 0xff;
        int spo2 = data[off + 1] & 0xff;
        int fatigueRaw = (data[off + 2] & 0xff) | ((data[off + 3] & 0xff) << 8);
        int anxietyRaw = (data[off + 4] & 0xff) | ((data[off + 5] & 0xff) << 8);
        WritableMap m = Arguments.createMap();
        if (isPlausibleHeartRate(hr)) m.putInt("heartRate", hr);
        if (isPlausibleSpo2(spo2)) m.putInt("spo2", spo2);
        // 0xFFFF marks an absent fatigue value. Any other value, including 0, is kept and
        // labelled.
        if (fatigueRaw != 0xFFFF) {
          m.putInt("fatigue", fatigueRaw);
          m.putString("fatigueLevel", fatigueLevel(fatigueRaw));
        }
        if (isPlausibleAnxietyRaw(anxietyRaw)) {
          m.putInt("anxiety", anxietyRaw);
          m.putString("anxietyLevel", anxietyLevel(anxietyRaw));
        }
        if (m.hasKey("anxietyLevel") || m.hasKey("fatigueLevel") || m.hasKey("heartRate") || m.hasKey("spo2")) {
          return m;
        }
        return null;
      }
    }
    return null;
  }

  /**
   * Reads an unsigned little-endian 16-bit value, giving 0..65535. The caller must ensure that
   * offset + 1 is inside the array.
   */
  static int u16le(byte[] data, int offset) {
    return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
  }

  /**
   * Adds shape checks on top of the range check. Example: awake 20, deep 60, light 200, rem 40
   * gives a total of 320, deep 60 ≤ 320 × 65 / 100 = 208, and light ≥ 45, so the summary is
   * accepted.
   */
  static boolean isTrustworthyRingSleepSummary(int awake, int deep, int light, int rem) {
    if (!isPlausibleSleepSummary(awake, deep, light, rem)) return false;
    int total = awake + deep + light + rem;
    // Nights under three hours need at least 30 minutes each of deep and light. For example, total
    // 150 with deep 20 is rejected.
    if (total < 180) {
      return deep >= 30 && light >= 30;
    }
    if (light < 30 && rem < 15) return false;
    // Deep sleep above 65% of the total is rejected. After that, either light is at least 45
    // minutes or deep is no more than twice light.
    if (deep > (total * 65) / 100) return false;
    return light >= 45 || deep <= light * 2;
  }

  /**
   * Returns a long so values at or above 2^31 stay positive. The caller must ensure that offset +
   * 3 is inside the array.
   */
  static long u32le(byte[] data, int offset) {
    return (data[offset] & 0xffL)
      | ((data[offset + 1] & 0xffL) << 8)
      | ((data[offset + 2] & 0xffL) << 16)
      | ((data[offset + 3] & 0xffL) << 24);
  }

  /** 逐字节滑动扫描全部 A3 夜间睡眠摘要，按结束时间去重。 */
  static List<WritableMap> scanAllA3SleepNightRecords(@Nullable byte[] buf) {
    ArrayList<WritableMap> out = new ArrayList<>();
    HashSet<Long> seenEnd = new HashSet<>();
    if (buf == null || buf.length < 22) return out;
    // Every byte offset is tried as the start of a 22-byte 0x70 record. Results come out in
    // ascending offset order.
    for (int i = 0; i <= buf.length - 22; i++) {
      WritableMap rec = parseLastDataPayload(buf, i, 22);
      if (rec == null || !rec.hasKey("sleepTotalMinutes")) continue;
      int awake = rec.hasKey("sleepAwakeMinutes") ? rec.getInt("sleepAwakeMinutes") : 0;
      int deep = rec.hasKey("sleepDeepMinutes") ? rec.getInt("sleepDeepMinutes") : 0;
      int light = rec.hasKey("sleepLightMinutes") ? rec.getInt("sleepLightMinutes") : 0;
      int rem = rec.hasKey("sleepRemMinutes") ? rec.getInt("sleepRemMinutes") : 0;
      int totalMin = rec.getInt("sleepTotalMinutes");
      if (!isTrustworthyRingSleepSummary(awake, deep, light, rem)) continue;
      long bestEnd = 0;
      long bestStart = 0;
      // Timestamps are searched as u32 values from 40 bytes before the record up to 6 bytes into
      // it. The largest plausible one becomes the end time and the smallest becomes the start
      // time.
      int lookbackStart = Math.max(0, i - 40);
      for (int j = lookbackStart; j <= i + 6 && j + 4 <= buf.length; j++) {
        long sec = u32le(buf, j);
        if (!isPlausibleEndSec(sec)) continue;
        if (bestEnd == 0 || sec > bestEnd) bestEnd = sec;
        if (bestStart == 0 || sec < bestStart) bestStart = sec;
      }
      // A record with no plausible timestamp is skipped. A record whose end time was already seen
      // is dropped as a duplicate of an earlier, lower-offset one.
      if (bestEnd <= 0 || !seenEnd.add(bestEnd)) continue;
      // The time span replaces the summed minutes only when it is longer and at most 12 hours.
      // Start and end 25200 s apart give 420, which replaces a summed 380.
      if (bestEnd > bestStart && bestStart > 0) {
        int derivedTotal = (int) ((bestEnd - bestStart) / 60L);
        if (derivedTotal > totalMin && derivedTotal <= 720) {
          totalMin = derivedTotal;
        }
      }
      WritableMap row = Arguments.createMap();
      row.putBoolean("sleepNightRecord", true);
      row.putInt("sleepTotalMinutes", totalMin);
      row.putInt("sleepDeepMinutes", deep);
      row.putInt("sleepLightMinutes", light);
      row.putInt("sleepRemMinutes", rem);
      row.putInt("sleepAwakeMinutes", awake);
      // Seconds are converted to milliseconds as doubles, because the bridge maps carry no long
      // values.
      row.putDouble("sleepEndTimeMs", bestEnd * 1000.0);
      if (bestStart > 0) {
        row.putDouble("sleepStartTimeMs", bestStart * 1000.0);
      }
      row.putString("sleepStage", deriveSleepStage(deep, light, rem, awake));
      out.add(row);
    }
    return out;
  }

  /**
   * 从缓冲区合并各处 0x15 睡眠分期块，解析逐段睡眠状态。
   */
  @Nullable
  static WritableMap tryParseA3SleepStagesFromBuffer(@Nullable byte[] buf) {
    // Stage lists from five sources are merged by timestamp: framed 0x15 blocks, bare
    // count-prefixed chunks at every offset, the longest monotonic run, and chunks near the
    // marker. Merging lets a later source overwrite an earlier stage that has the same second.
    if (buf == null || buf.length < 10) return null;
    // tryParseA3SleepStages already runs summary checks, so its stages are kept only if that map
    // still carries sleepStages.
    WritableMap parsed = tryParseA3SleepStages(buf);
    WritableArray merged = parsed != null && parsed.hasKey("sleepStages")
      ? mergeStageArrays(null, parsed.getArray("sleepStages"))
      : null;
    for (int i = 0; i + 8 <= buf.length; i++) {
      int pktLen = buf[i] & 0xff;
      if ((buf[i + 1] & 0xff) != CMD_SYNC_SLEEP_MONITOR) continue;
      if (pktLen < 6 || pktLen > 200) continue;
      int payloadOff = i + 2;
      int payloadLen = pktLen - 1;
      if (payloadOff + payloadLen <= buf.length) {
        WritableMap m = parseSleepMonitorPayload(buf, payloadOff, payloadLen);
        if (m != null && m.hasKey("sleepStages")) {
          ReadableArray part = m.getArray("sleepStages");
          if (part != null && part.size() >= 2 && hasUsableStageTimestamps(part)) {
            merged = mergeStageArrays(merged, part);
          }
        }
      }
    }
    // Every offset is tried as a bare chunk start. tryParseSleepMonitorChunk also looks up to 14
    // bytes further, so neighbouring starts often find the same chunk, and the merge removes the
    // duplicates.
    for (int chunk = 0; chunk < buf.length; chunk++) {
      WritableMap m = tryParseSleepMonitorChunk(buf, chunk);
      if (m != null) {
        merged = mergeStageArrays(merged, m.getArray("sleepStages"));
      }
    }
    merged = mergeStageArrays(merged, scanLongestMonotonicStageRun(buf));
    merged = mergeStageArrays(merged, extractStagesNearCwlMarker(buf));
    // Fewer than two merged stages give no durations. buildSleepMapFromStages can still return
    // null when the minute buckets fail isPlausibleSleepSummary.
    if (merged == null || merged.size() < 2) return null;
    return buildSleepMapFromStages(merged);
  }

  @Nullable
  private static WritableMap buildSleepMapFromStages(@NonNull WritableArray stages) {
    WritableMap combined = Arguments.createMap();
    combined.putArray("sleepStages", stages);
    int[] mins = minutesFromSleepStages(stages);
    int deep = mins[0];
    int light = mins[1];
    int rem = mins[2];
    int awake = mins[3];
    int total = deep + light + rem + awake;
    if (!isPlausibleSleepSummary(awake, deep, light, rem)) return null;
    if (mins[0] > 0) combined.putInt("sleepDeepMinutes", mins[0]);
    if (mins[1] > 0) combined.putInt("sleepLightMinutes", mins[1]);
    if (mins[2] > 0) combined.putInt("sleepRemMinutes", mins[2]);
    if (mins[3] > 0) combined.putInt("sleepAwakeMinutes", mins[3]);
    combined.putInt("sleepTotalMinutes", total);
    combined.putString("sleepStage", deriveSleepStage(mins[0], mins[1], mins[2], mins[3]));
    return combined;
  }

  @Nullable
  private static WritableArray extractStagesNearCwlMarker(@NonNull byte[] buf) {
    WritableArray out = null;
    byte[] cwl = {0x43, 0x57, 0x4C};
    for (int i = 0; i + 3 <= buf.length; i++) {
      if (buf[i] != cwl[0] || buf[i + 1] != cwl[1] || buf[i + 2] != cwl[2]) continue;
      for (int j = i + 3; j <= i + 12 && j < buf.length; j++) {
        WritableMap m = tryParseSleepMonitorChunk(buf, j);
        if (m != null) {
          out = mergeStageArrays(out, m.getArray("sleepStages"));
        }
      }
    }
    return out;
  }

  /** 扫描「状态 + 时间戳」单调递增的阶段串，取总时长最长且合理的一段。 */
  @Nullable
  private static WritableArray scanLongestMonotonicStageRun(@NonNull byte[] buf) {
    WritableArray best = null;
    int bestTotal = 0;
    int scanLimit = Math.min(buf.length, 4096);
    for (int start = 0; start < scanLimit && start + 10 <= buf.length; start++) {
      WritableArray run = Arguments.createArray();
      int i = start;
      long lastTs = Long.MIN_VALUE;
      boolean endBaseLocked = false;
      while (i + 5 <= buf.length) {
        int status = buf[i] & 0xff;
        if (status > 3) break;
        long ts = u32le(buf, i + 1);
        if (run.size() == 0) {
          // The first timestamp sets the mode. A plausible Unix-seconds value allows gaps up to 4
          // h. A small value of 500000 or less is treated as relative and allows gaps up to 2 h.
          // Anything else ends the run empty.
          if (isPlausibleEndSec(ts)) {
            endBaseLocked = true;
          } else if (ts > 500000) {
            break;
          }
        } else {
          // Timestamps must strictly increase, so a repeated or earlier value ends the run before
          // it is added.
          if (ts <= lastTs) break;
          long delta = ts - lastTs;
          if (endBaseLocked && delta > 4 * 60 * 60) break;
          if (!endBaseLocked && delta > 2 * 60 * 60) break;
        }
        WritableMap stage = Arguments.createMap();
        stage.putInt("status", status);
        stage.putDouble("timestamp", ts);
        run.pushMap(stage);
        // A run is capped at 200 stages, which bounds the work done for each start offset.
        if (run.size() >= 200) break;
        lastTs = ts;
        i += 5;
      }
      // A run needs at least five stages. It replaces the current best only if its total minutes
      // are larger and its buckets pass the plausibility check.
      if (run.size() < 5 || !hasUsableStageTimestamps(run)) continue;
      int[] mins = minutesFromSleepStages(run);
      int total = mins[0] + mins[1] + mins[2] + mins[3];
      if (total <= bestTotal) continue;
      if (!isPlausibleSleepSummary(mins[3], mins[0], mins[1], mins[2])) continue;
      best = run;
      bestTotal = total;
    }
    return best;
  }

  /**
   * 扫描 payload 内 0x15 清醒/浅/深睡/REM 时间戳块。
   */
  @Nullable
  static WritableMap tryParseA3SleepStages(@Nullable byte[] data) {
    // Framed 0x15 blocks are searched across the whole buffer. Bare count-prefixed chunks are
    // searched only at starts 4..47, so each chunk probe reaches no further than offset 61.
    if (data == null || data.length < 8) return null;
    WritableArray merged = null;
    for (int i = 0; i + 8 <= data.length; i++) {
      int pktLen = data[i] & 0xff;
      if ((data[i + 1] & 0xff) != CMD_SYNC_SLEEP_MONITOR) continue;
      if (pktLen < 6 || pktLen > 200) continue;
      int payloadOff = i + 2;
      int payloadLen = pktLen - 1;
      if (payloadOff + payloadLen > data.length) continue;
      WritableMap m = parseSleepMonitorPayload(data, payloadOff, payloadLen);
      if (m == null || !m.hasKey("sleepStages")) continue;
      ReadableArray part = m.getArray("sleepStages");
      if (part == null || part.size() < 2 || !hasUsableStageTimestamps(part)) continue;
      merged = mergeStageArrays(merged, part);
    }
    for (int i = 4; i < Math.min(data.length, 48); i++) {
      WritableMap m = tryParseSleepMonitorChunk(data, i);
      if (m != null) {
        merged = mergeStageArrays(merged, m.getArray("sleepStages"));
      }
    }
    if (merged == null || merged.size() < 2) return null;
    return buildSleepMapFromStages(merged);
  }

  @Nullable
  private static WritableMap tryParseSleepMonitorChunk(@NonNull byte[] data, int start) {
    for (int off = start; off <= start + 14 && off < data.length; off++) {
      int count = data[off] & 0xff;
      if (count < 2 || count > 120) continue;
      int need = 1 + count * 5;
      if (off + need > data.length) continue;
      // The rest of the buffer is passed as the length, so the count byte alone decides how many
      // records are read.
      WritableMap m = parseSleepMonitorPayload(data, off, data.length - off);
      if (m == null || !m.hasKey("sleepStages")) continue;
      ReadableArray part = m.getArray("sleepStages");
      if (part == null || part.size() < 2 || !hasUsableStageTimestamps(part)) continue;
      return m;
    }
    return null;
  }

  /** 分期时间戳须严格递增，且至少两个为合理 Unix 秒或不少于 5 段。 */
  private static boolean hasUsableStageTimestamps(@Nullable ReadableArray stages) {
    // Example: three stages at 100, 160 and 220 are strictly increasing, but none are plausible
    // Unix seconds and there are fewer than five, so the result is false.
    if (stages == null || stages.size() < 2) return false;
    long lastTs = Long.MIN_VALUE;
    int plausibleCount = 0;
    for (int i = 0; i < stages.size(); i++) {
      ReadableMap stage = stages.getMap(i);
      if (stage == null) return false;
      long ts = (long) stage.getDouble("timestamp");
      if (isPlausibleEndSec(ts)) plausibleCount++;
      if (i > 0 && ts <= lastTs) return false;
      lastTs = ts;
    }
    return plausibleCount >= 2 || stages.size() >= 5;
  }

  private static boolean hasPlausibleSleepTimestamps(@Nullable ReadableArray stages) {
    return hasUsableStageTimestamps(stages);
  }

  @Nullable
  static WritableArray mergeStageArrays(@Nullable ReadableArray a, @Nullable ReadableArray b) {
    if (b == null || b.size() == 0) {
      if (a == null) return null;
      WritableArray copy = Arguments.createArray();
      for (int i = 0; i < a.size(); i++) {
        ReadableMap m = a.getMap(i);
        if (m != null) copy.pushMap(copyStage(m));
      }
      return copy;
    }
    TreeMap<Long, WritableMap> byTs = new TreeMap<>();
    if (a != null) {
      for (int i = 0; i < a.size(); i++) {
        ReadableMap m = a.getMap(i);
        if (m != null) {
          byTs.put((long) m.getDouble("timestamp"), copyStage(m));
        }
      }
    }
    for (int i = 0; i < b.size(); i++) {
      ReadableMap m = b.getMap(i);
      if (m != null) {
        byTs.put((long) m.getDouble("timestamp"), copyStage(m));
      }
    }
    // Reached when every entry in both lists was null.
    if (byTs.isEmpty()) return null;
    WritableArray merged = Arguments.createArray();
    for (WritableMap m : byTs.values()) {
      merged.pushMap(m);
    }
    return merged;
  }

  @NonNull
  private static WritableMap copyStage(@NonNull ReadableMap src) {
    WritableMap dst = Arguments.createMap();
    dst.putInt("status", src.getInt("status"));
    dst.putDouble("timestamp", src.getDouble("timestamp"));
    return dst;
  }

  /**
   * Copies the total, the four bucket minutes and the stage label, only where the source has each
   * key.
   */
  private static void copySleepSummaryFields(@NonNull WritableMap target, @NonNull ReadableMap source) {
    if (source.hasKey("sleepTotalMinutes")) {
      target.putInt("sleepTotalMinutes", source.getInt("sleepTotalMinutes"));
    }
    if (source.hasKey("sleepDeepMinutes")) {
      target.putInt("sleepDeepMinutes", source.getInt("sleepDeepMinutes"));
    }
    if (source.hasKey("sleepLightMinutes")) {
      target.putInt("sleepLightMinutes", source.getInt("sleepLightMinutes"));
    }
    if (source.hasKey("sleepRemMinutes")) {
      target.putInt("sleepRemMinutes", source.getInt("sleepRemMinutes"));
    }
    if (source.hasKey("sleepAwakeMinutes")) {
      target.putInt("sleepAwakeMinutes", source.getInt("sleepAwakeMinutes"));
    }
    if (source.hasKey("sleepStage")) {
      target.putString("sleepStage", source.getString("sleepStage"));
    }
  }

  @Nullable
  static WritableMap tryParseA3SleepNightRecord(@Nullable byte[] buf) {
    List<WritableMap> all = scanAllA3SleepNightRecords(buf);
    if (all.isEmpty()) return null;
    return all.get(0);
  }

  /**
   * 以 00 A3 开头的缓冲区：在 45 00 锚点处读取深睡(+0)、浅睡(+8)、清醒(+14)，取总时长最大的可信摘要。
   */
  @Nullable
  static WritableMap tryParseA3SleepSummary(@Nullable byte[] buf) {
    if (buf == null || buf.length < 36) return null;
    if ((buf[0] & 0xff) != 0x00 || (buf[1] & 0xff) != 0xa3) return null;
    WritableMap best = null;
    int bestTotal = 0;
    for (int i = 2; i + 16 <= buf.length; i++) {
      if ((buf[i] & 0xff) != 0x45 || buf[i + 1] != 0x00) continue;
      // The anchor bytes are the value read, so deep is always 0x45, which is 69 minutes.
      int deep = u16le(buf, i);
      if (!isPlausibleStageMinutes(deep) || deep > 240) continue;
      if (i + 10 > buf.length) continue;
      int light = u16le(buf, i + 8);
      if (light < 20 || light > 480) continue;
      int awake = 0;
      if (i + 16 <= buf.length) {
        awake = u16le(buf, i + 14);
        // An awake value above 120 is replaced by 0 rather than rejecting the anchor.
        if (awake < 0 || awake > 120) awake = 0;
      }
      int total = awake + deep + light;
      if (!isTrustworthyRingSleepSummary(awake, deep, light, 0)) continue;
      // Strictly greater, so among equal totals the first anchor wins.
      if (total <= bestTotal) continue;
      WritableMap out = Arguments.createMap();
      out.putInt("sleepAwakeMinutes", awake);
      out.putInt("sleepDeepMinutes", deep);
      out.putInt("sleepLightMinutes", light);
      out.putInt("sleepRemMinutes", 0);
      out.putInt("sleepTotalMinutes", total);
      out.putString("sleepStage", deriveSleepStage(deep, light, 0, awake));
      best = out;
      bestTotal = total;
    }
    return best;
  }

  /** 在浅睡锚点后 +18 起、+40 之前查找 2C 00，返回该处 u16 值；未找到返回 -1。 */
  static int findDeepMinutesNear(@Nullable byte[] buf, int lightOff) {
    if (buf == null || lightOff < 0) return -1;
    int from = lightOff + 18;
    for (int j = from; j + 2 <= buf.length && j < lightOff + 40; j++) {
      if ((buf[j] & 0xff) == 0x2c && buf[j + 1] == 0x00) {
        return u16le(buf, j);
      }
    }
    return -1;
  }

  /**
   * 在 3C 00 浅睡锚点处读取浅睡(+0)、清醒(+6)、REM(+15)，深睡由 findDeepMinutesNear 查找；
   * 取总时长最大的可信摘要。
   */
  @Nullable
  static WritableMap tryExtractCompactSleepFromMerge(@Nullable byte[] buf) {
    if (buf == null || buf.length < 57) return null;
    WritableMap best = null;
    int bestTotal = 0;
    int search = 0;
    while (search < buf.length) {
      int lightOff = findSleepLightAnchor(buf, search);
      if (lightOff < 0) break;
      // Because the anchor is read as the value, light is 0x3C, which is 60 minutes.
      int light = u16le(buf, lightOff);
      int awake = u16le(buf, lightOff + 6);
      // findSleepLightAnchor leaves at least 35 bytes after the anchor, so offset +15 is always
      // readable here.
      int rem = lightOff + 17 <= buf.length ? u16le(buf, lightOff + 15) : 0;
      // Anchors with no 2C 00 in range give -1 and are skipped.
      int deep = findDeepMinutesNear(buf, lightOff);
      if (deep >= 0 && isTrustworthyRingSleepSummary(awake, deep, light, rem)) {
        int total = awake + deep + light + rem;
        if (total > bestTotal) {
          best = Arguments.createMap();
          best.putInt("sleepAwakeMinutes", awake);
          best.putInt("sleepDeepMinutes", deep);
          best.putInt("sleepLightMinutes", light);
          best.putInt("sleepRemMinutes", rem);
          best.putInt("sleepTotalMinutes", total);
          best.putString("sleepStage", deriveSleepStage(deep, light, rem, awake));
          bestTotal = total;
        }
      }
      search = lightOff + 1;
    }
    return best;
  }

  /** 返回首个清醒 + 浅睡 + REM 不少于 30 分钟的锚点处的部分睡眠字段（不含深睡）。 */
  @Nullable
  static WritableMap tryExtractPartialSleepHead(@Nullable byte[] buf) {
    if (buf == null || buf.length < 57) return null;
    for (int search = 0; search < buf.length; ) {
      int lightOff = findSleepLightAnchor(buf, search);
      if (lightOff < 0) break;
      int light = u16le(buf, lightOff);
      int awake = u16le(buf, lightOff + 6);
      int rem = lightOff + 17 <= buf.length ? u16le(buf, lightOff + 15) : 0;
      if (awake + light + rem < 30) {
        search = lightOff + 1;
        continue;
      }
      WritableMap head = Arguments.createMap();
      head.putInt("sleepLightMinutes", light);
      head.putInt("sleepAwakeMinutes", awake);
      head.putInt("sleepRemMinutes", rem);
      return head;
    }
    return null;
  }

  private static int findSleepLightAnchor(@Nullable byte[] buf) {
    return findSleepLightAnchor(buf, 0);
  }

  private static int findSleepLightAnchor(@Nullable byte[] buf, int fromOffset) {
    if (buf == null) return -1;
    // 查找 3C 00 锚点，其后须至少留 35 字节
    for (int i = fromOffset; i + 35 <= buf.length; i++) {
      if ((buf[i] & 0xff) == 0x3c && buf[i + 1] == 0x00) {
        // The range check on the anchor value always passes, because 0x3C is 60.
        int candidate = u16le(buf, i);
        if (candidate >= 20 && candidate <= 400) return i;
      }
    }
    return -1;
  }

  /**
   * 逐字节偏移扫描 0x70 数据块，取总时长最大的可信夜摘要。
   */
  @Nullable
  static WritableMap tryScanLastDataPayload(@Nullable byte[] data) {
    if (data == null || data.length < 22) return null;
    WritableMap best = null;
    int bestTotal = 0;
    for (int i = 0; i <= data.length - 22; i++) {
      WritableMap m = parseLastDataPayload(data, i, 22);
      if (m == null || !m.hasKey("sleepTotalMinutes")) continue;
      int awake = m.hasKey("sleepAwakeMinutes") ? m.getInt("sleepAwakeMinutes") : 0;
      int deep = m.hasKey("sleepDeepMinutes") ? m.getInt("sleepDeepMinutes") : 0;
      int light = m.hasKey("sleepLightMinutes") ? m.getInt("sleepLightMinutes") : 0;
      int rem = m.hasKey("sleepRemMinutes") ? m.getInt("sleepRemMinutes") : 0;
      int total = m.getInt("sleepTotalMinutes");
      if (!isTrustworthyRingSleepSummary(awake, deep, light, rem)) continue;
      if (total > bestTotal) {
        bestTotal = total;
        best = m;
      }
    }
    return best;
  }

  @Nullable
  private static WritableMap parseLastDataPayload(byte[] data, int off, int len) {
    if (len < 22 || off + 22 > data.length) return null;
    // A u32 of 2^31 or more becomes negative in the int cast and is then rejected by
    // isPlausibleTodaySteps.
    int steps = (int) u32le(data, off + 2);
    int awake = (data[off + 10] & 0xff) | ((data[off + 11] & 0xff) << 8);
    int deep = (data[off + 12] & 0xff) | ((data[off + 13] & 0xff) << 8);
    int light = (data[off + 14] & 0xff) | ((data[off + 15] & 0xff) << 8);
    int rem = (data[off + 16] & 0xff) | ((data[off + 17] & 0xff) << 8);
    int total = awake + deep + light + rem;
    int fatigueRaw = (data[off + 18] & 0xff) | ((data[off + 19] & 0xff) << 8);
    int anxietyRaw = (data[off + 20] & 0xff) | ((data[off + 21] & 0xff) << 8);
    int hr = data[off + 6] & 0xff;
    int spo2 = data[off + 7] & 0xff;

    WritableMap m = Arguments.createMap();
    // Zero steps are not reported.
    if (isPlausibleTodaySteps(steps) && steps > 0) m.putInt("steps", steps);
    // The sleep fields are added together, or not at all, depending on the trust check on the four
    // bucket values.
    if (total > 0 && isTrustworthyRingSleepSummary(awake, deep, light, rem)) {
      m.putInt("sleepAwakeMinutes", awake);
      m.putInt("sleepDeepMinutes", deep);
      m.putInt("sleepLightMinutes", light);
      m.putInt("sleepRemMinutes", rem);
      m.putInt("sleepTotalMinutes", total);
      m.putString("sleepStage", deriveSleepStage(deep, light, rem, awake));
    }
    if (fatigueRaw != 0xFFFF) {
      m.putInt("fatigue", fatigueRaw);
      m.putString("fatigueLevel", fatigueLevel(fatigueRaw));
    }
    if (isPlausibleAnxietyRaw(anxietyRaw)) {
      m.putInt("anxiety", anxietyRaw);
      m.putString("anxietyLevel", anxietyLevel(anxietyRaw));
    }
    if (isPlausibleHeartRate(hr)) m.putInt("heartRate", hr);
    if (isPlausibleSpo2(spo2)) m.putInt("spo2", spo2);
    // Returns null unless at least one field passed its check, so scanners can use a null result
    // to reject a window.
    return m.hasKey("sleepTotalMinutes") || m.hasKey("anxietyLevel") || m.hasKey("fatigueLevel")
      || m.hasKey("heartRate") || m.hasKey("spo2") || m.hasKey("steps") ? m : null;
  }

  /**
   * 在任意位置的 45 00 锚点处读取深睡(+0)、浅睡(+8)、清醒(+14)，不要求 00 A3 头；取总时长最大的可信摘要。
   */
  @Nullable
  static WritableMap tryScanMixSleepAnchors(@Nullable byte[] data) {
    if (data == null || data.length < 36) return null;
    WritableMap best = null;
    int bestTotal = 0;
    for (int i = 0; i + 16 <= data.length; i++) {
      if ((data[i] & 0xff) != 0x45 || data[i + 1] != 0x00) continue;
      int deep = u16le(data, i);
      if (!isPlausibleStageMinutes(deep) || deep > 240) continue;
      if (i + 10 > data.length) continue;
      int light = u16le(data, i + 8);
      if (light < 20 || light > 480) continue;
      int awake = 0;
      if (i + 16 <= data.length) {
        awake = u16le(data, i + 14);
        if (awake < 0 || awake > 120) awake = 0;
      }
      int total = awake + deep + light;
      if (!isTrustworthyRingSleepSummary(awake, deep, light, 0)) continue;
      if (total > bestTotal) {
        bestTotal = total;
        best = Arguments.createMap();
        best.putInt("sleepAwakeMinutes", awake);
        best.putInt("sleepDeepMinutes", deep);
        best.putInt("sleepLightMinutes", light);
        best.putInt("sleepRemMinutes", 0);
        best.putInt("sleepTotalMinutes", total);
        best.putString("sleepStage", deriveSleepStage(deep, light, 0, awake));
      }
    }
    return best;
  }

  @Nullable
  static WritableMap tryScanVitalsFromMix(@Nullable byte[] data) {
    if (data == null || data.length < 8) return null;
    WritableMap best = null;
    int bestScore = 0;
    for (int i = 0; i + 1 < data.length; i++) {
      int hr = data[i] & 0xff;
      if (!isPlausibleHeartRate(hr)) continue;
      for (int j = i + 1; j < Math.min(i + 10, data.length); j++) {
        int spo2 = data[j] & 0xff;
        if (!isPlausibleSpo2(spo2)) continue;
        // Strictly greater, so the earliest pair at the smallest distance wins. Example: bytes 72,
        // 98 at offsets 0 and 1 score 99, and no later pair can beat that.
        int score = 100 - Math.abs(j - i);
        if (score > bestScore) {
          bestScore = score;
          best = Arguments.createMap();
          best.putInt("heartRate", hr);
          best.putInt("spo2", spo2);
        }
      }
    }
    return best;
  }

  @Nullable
  private static WritableMap parseSleepMonitorPayload(byte[] data, int off, int len) {
    if (len < 1 || off + 1 > data.length) return null;
    int statusCount = data[off] & 0xff;
    if (statusCount <= 0) return null;
    int maxStages = (len - 1) / 5;
    int count = Math.min(statusCount, maxStages);
    if (count <= 0) return null;

    WritableArray stages = Arguments.createArray();
    int lastStatus = -1;
    for (int i = 0; i < count; i++) {
      int recOff = off + 1 + i * 5;
      if (recOff + 5 > data.length) break;
      int status = data[recOff] & 0xff;
      lastStatus = status;
      long ts = (data[recOff + 1] & 0xffL)
        | ((data[recOff + 2] & 0xffL) << 8)
        | ((data[recOff + 3] & 0xffL) << 16)
        | ((data[recOff + 4] & 0xffL) << 24);
      WritableMap stage = Arguments.createMap();
      stage.putInt("status", status);
      stage.putDouble("timestamp", ts);
      stages.pushMap(stage);
    }

    if (stages.size() == 0) return null;

    int[] minutes = minutesFromSleepStages(stages);

    WritableMap m = Arguments.createMap();
    m.putArray("sleepStages", stages);
    // The label comes from the last record's status and is not recalculated from the minute
    // totals.
    m.putString("sleepStage", sleepStageLabel(lastStatus));
    if (minutes[0] > 0) m.putInt("sleepDeepMinutes", minutes[0]);
    if (minutes[1] > 0) m.putInt("sleepLightMinutes", minutes[1]);
    if (minutes[2] > 0) m.putInt("sleepRemMinutes", minutes[2]);
    if (minutes[3] > 0) m.putInt("sleepAwakeMinutes", minutes[3]);
    int total = minutes[0] + minutes[1] + minutes[2] + minutes[3];
    if (total > 0) m.putInt("sleepTotalMinutes", total);
    return m;
  }

  /** [deep, light, rem, awake] */
  private static int[] minutesFromSleepStages(@NonNull WritableArray stages) {
    if (stages.size() < 2) {
      if (stages.size() == 1) {
        ReadableMap only = stages.getMap(0);
        if (only != null) {
          int st = only.getInt("status");
          if (st == 2) return new int[] {1, 0, 0, 0};
          if (st == 3) return new int[] {0, 0, 1, 0};
          if (st == 0) return new int[] {0, 0, 0, 1};
          return new int[] {0, 1, 0, 0};
        }
      }
      return new int[] {0, 0, 0, 0};
    }
    int deep = 0;
    int light = 0;
    int rem = 0;
    int awake = 0;
    // Example: status 1 at t, status 2 at t + 1800 and status 0 at t + 3000 give light 30 and deep
    // 20. The final awake stage adds nothing.
    for (int i = 0; i < stages.size() - 1; i++) {
      ReadableMap cur = stages.getMap(i);
      ReadableMap next = stages.getMap(i + 1);
      if (cur == null || next == null) continue;
      int status = cur.getInt("status");
      long curTs = (long) cur.getDouble("timestamp");
      long nextTs = (long) next.getDouble("timestamp");
      long delta = nextTs - curTs;
      if (delta <= 0 || delta > 4 * 60 * 60) delta = 60;
      int segmentMin = (int) Math.max(1, Math.round(delta / 60.0));
      switch (status) {
        case 2:
          deep += segmentMin;
          break;
        case 3:
          rem += segmentMin;
          break;
        case 0:
          awake += segmentMin;
          break;
        // Status 1, and any status outside 0..3, counts as light.
        default:
          light += segmentMin;
          break;
      }
    }
    return new int[] {deep, light, rem, awake};
  }

  /**
   * Copies into a writable array so the private overload can be reused. Null entries are skipped,
   * and a null array gives all zeros.
   */
  static int[] minutesFromSleepStages(@Nullable ReadableArray stages) {
    if (stages == null) return new int[] {0, 0, 0, 0};
    WritableArray copy = Arguments.createArray();
    for (int i = 0; i < stages.size(); i++) {
      ReadableMap st = stages.getMap(i);
      if (st == null) continue;
      WritableMap wm = Arguments.createMap();
      wm.putInt("status", st.getInt("status"));
      wm.putDouble("timestamp", st.getDouble("timestamp"));
      copy.pushMap(wm);
    }
    return minutesFromSleepStages(copy);
  }

  /**
   * Deep wins if it is positive and at least as large as every other bucket. Otherwise REM wins if
   * it is positive and at least light. Otherwise awake wins if it exceeds both deep and light.
   * Otherwise the result is light, including when all buckets are zero.
   */
  private static String deriveSleepStage(int deep, int light, int rem, int awake) {
    if (deep >= light && deep >= rem && deep >= awake && deep > 0) {
      return "deep";
    }
    // Example: deep 60, light 200, rem 40, awake 20 fails the deep test, fails this one because 40
    // < 200, and fails the awake test, giving light.
    if (rem >= light && rem > 0) {
      return "rem";
    }
    if (awake > deep && awake > light) {
      return "awake";
    }
    return "light";
  }

  /**
   * Negative inputs are clamped to zero before choosing the label.
   */
  static String deriveSleepStageLabel(int deep, int light, int rem, int awake) {
    return deriveSleepStage(Math.max(0, deep), Math.max(0, light), Math.max(0, rem), Math.max(0, awake));
  }

  /**
   * Maps status codes 0..3 to awake, light, deep and REM. Any other code reads as light, matching
   * the minutes bucketing.
   */
  private static String sleepStageLabel(int status) {
    switch (status) {
      case 0:
        return "awake";
      case 1:
        return "light";
      case 2:
        return "deep";
      case 3:
        return "rem";
      default:
        return "light";
    }
  }

  /**
   * Raw fatigue bands are: under 300, 300..360, 361..420, and above 420.
   */
  private static String fatigueLevel(int fatigue) {
    if (fatigue == 0xFFFF) return "无效";
    if (fatigue < 300) return "不疲劳";
    if (fatigue <= 360) return "轻度疲劳";
    if (fatigue <= 420) return "中度疲劳";
    return "重度疲劳";
  }

  /**
   * Raw anxiety bands are: under 300, 300..700, 701..1000, and above 1000.
   */
  private static String anxietyLevel(int anxiety) {
    if (anxiety == 0xFFFF) return "无效";
    if (anxiety < 300) return "不焦虑";
    if (anxiety <= 700) return "轻度焦虑";
    if (anxiety <= 1000) return "中度焦虑";
    return "重度焦虑";
  }

  /**
   * 0xFFFF and 0 are treated as absent, and values above 2000 are rejected.
   */
  static boolean isPlausibleAnxietyRaw(int v) {
    if (v == 0xFFFF) return false;
    return v > 0 && v <= 2000;
  }

  /**
   * Accepts Unix seconds between 1650000000 and 2000000000 inclusive. Stage timestamps inside this
   * range count as absolute times in the scanners.
   */
  static boolean isPlausibleEndSec(long v) {
    return v >= 1650000000L && v <= 2000000000L;
  }

  static boolean isPlausibleStageMinutes(int v) {
    return v > 0 && v <= 480;
  }

  /**
   * Caps each bucket (awake 120, deep 240, light 480, REM 180) and requires a 60..720 minute
   * total, at least 30 minutes of actual sleep and at least two nonzero buckets. Example: light
   * 300 alone fails on the bucket count.
   */
  static boolean isPlausibleSleepSummary(int awake, int deep, int light, int rem) {
    if (awake < 0 || deep < 0 || light < 0 || rem < 0) return false;
    if (awake > 120 || deep > 240 || light > 480 || rem > 180) return false;
    int total = awake + deep + light + rem;
    if (total < 60 || total > 720) return false;
    if (deep + light + rem < 30) return false;
    int nonzeroBuckets = (awake > 0 ? 1 : 0) + (deep > 0 ? 1 : 0) + (light > 0 ? 1 : 0) + (rem > 0 ? 1 : 0);
    return nonzeroBuckets >= 2;
  }

  /**
   * Inclusive ranges: heart rate 40..220 bpm and SpO2 70..100 percent.
   */
  static boolean isPlausibleHeartRate(int v) {
    return v >= 40 && v <= 220;
  }

  static boolean isPlausibleSpo2(int v) {
    return v >= 70 && v <= 100;
  }

  static boolean isPlausibleHrv(int v) {
    return v > 0 && v <= 200;
  }

  static boolean isPlausibleTodaySteps(int v) {
    return v >= 0 && v <= 200000;
  }

}
