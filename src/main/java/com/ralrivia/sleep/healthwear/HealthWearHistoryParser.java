/*
 * Turns the per-type history responses of a wearable sync into one nested export map.
 * mergeHistoryResponse is called once per data type with a shared Builder: it records a summary
 * for that type and picks a parser by type code. The parser appends timestamped points to trend
 * series, updates the latest-value map and stores list histories in the bundle. The Builder holds
 * all state for one sync, including the type codes whose code was 0 and a sticky failure flag.
 * exportRoot is called last to fold the per-type summaries, latest values, trends, battery and
 * steps into a root map whose top-level scalars come from the latest values.
 */
package com.ralrivia.sleep.healthwear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 历史同步响应归一化。 */
final class HealthWearHistoryParser {

    /**
     * Only static helpers and the nested Builder are used, so the class is never instantiated.
     */
    private HealthWearHistoryParser() {
    }

    /** 同步作用域内的构建器:聚合 bundle / latest / trends / 类型结果。 */
    static final class Builder {
        /**
         * Base of the exported root; parsers put steps, sleepHistory, comprehensiveRecords,
         * workoutHistory, physiotherapyHistory and sleep fields here, and finalizeBundle adds
         * "types".
         */
        final HashMap<String, Object> bundle = new HashMap<>();
        /**
         * Newest positive value per metric; parseAllMetrics and parseBodyData read it back as
         * starting values, so a metric missing from a later response keeps its earlier value.
         */
        final HashMap<String, Object> latest = new HashMap<>();
        /**
         * Filled only through series() and bpSeries(), each of which registers its map here on
         * first use.
         */
        private final HashMap<String, Object> trends = new HashMap<>();
        /**
         * Insertion-ordered; merging the same type twice replaces its summary but keeps its first
         * position.
         */
        private final Map<Integer,HashMap<String,Object>> typeResults = new LinkedHashMap<>();
        /**
         * Mirrors the entries created in trends so repeated series(key) calls append to the same
         * lists.
         */
        private final Map<String,HashMap<String,Object>> seriesCache = new HashMap<>();
        private HashMap<String,Object> bloodPressureSeries;
        /**
         * Type codes whose response code was exactly 0; a type merged twice appears twice.
         */
        final List<Integer> deletableSyncTypes = new ArrayList<>();
        /**
         * Sticky: set by any failing code and never cleared within this builder.
         */
        boolean syncFailed = false;

        void putTypeResult(int type, HashMap<String,Object> result) {
            typeResults.put(type, result);
        }

        /**
         * Rebuilds "types" from scratch on every call, so calling exportRoot again replaces it
         * with a fresh map; with no results the key is left as it was.
         */
        void finalizeBundle() {
            if (typeResults.isEmpty()) return;
            HashMap<String,Object> types = new HashMap<>();
            for (Map.Entry<Integer,HashMap<String,Object>> e : typeResults.entrySet()) {
                // Keys become strings, e.g. type 1284 is stored under "1284".
                types.put(String.valueOf(e.getKey()), e.getValue());
            }
            bundle.put("types", types);
        }

        /** 拼装最终导出根对象:同步包 + 最新 + 趋势 + 可选电量/步数 + 顶层标量。 */
        HashMap<String,Object> exportRoot(int battery, boolean charging, int steps) {
            finalizeBundle();
            // Shallow copy: list values such as sleepHistory are still shared with the builder's
            // bundle.
            HashMap<String,Object> root = new HashMap<>(bundle);
            root.put("latest", new HashMap<>(latest));
            // Series maps are rebuilt and their lists copied, so points added after export do not
            // change the exported trends.
            root.put("trends", deepCopyMap(trends));
            // With battery 0 or below, neither battery nor charging is exported, even when
            // charging is true.
            if (battery > 0) {
                root.put("battery", battery);
                root.put("charging", charging);
            }
            // The steps argument is only a fallback: if a parser already put 8000 into the bundle,
            // an argument of 5000 is ignored.
            if (steps > 0 && !root.containsKey("steps")) root.put("steps", steps);
            // Runs last, so a positive latest value overrides the same key taken from the bundle
            // or from the steps argument.
            promoteLatestScalars(root, (HashMap<String,Object>) root.get("latest"));
            return root;
        }

        /**
         * Creates the series lazily with parallel timestamp and value lists; index i in both lists
         * describes one point.
         */
        HashMap<String,Object> series(String key) {
            HashMap<String,Object> cached = seriesCache.get(key);
            if (cached != null) return cached;
            HashMap<String,Object> series = new HashMap<>();
            series.put("timestamps", new ArrayList<Double>());
            series.put("values", new ArrayList<Double>());
            trends.put(key, series);
            seriesCache.put(key, series);
            return series;
        }

        /**
         * One shared series under "bloodPressure"; every caller appends to all three lists
         * together, which keeps them the same length.
         */
        HashMap<String,Object> bpSeries() {
            if (bloodPressureSeries != null) return bloodPressureSeries;
            HashMap<String,Object> bp = new HashMap<>();
            bp.put("timestamps", new ArrayList<Double>());
            bp.put("sbp", new ArrayList<Double>());
            bp.put("dbp", new ArrayList<Double>());
            trends.put("bloodPressure", bp);
            bloodPressureSeries = bp;
            return bloodPressureSeries;
        }

        /**
         * A type becomes deletable only on code 0, whatever its record count or whether a parser
         * exists for it; the failure test is delegated to HealthWearVendorSync.
         */
        void noteSyncResult(int dataType, int code, int recordCount) {
            if (HealthWearVendorSync.isSyncFailureCode(code)) syncFailed = true;
            if (code == 0) {
                deletableSyncTypes.add(dataType);
            }
        }
    }

    // ================================================================
    // 归一化
    // ================================================================

    static void mergeHistoryResponse(int dataType, int code, HashMap response, Builder builder) {
        // The summary always records type and code, so even a failed or empty response shows up
        // under "types".
        HashMap<String,Object> summary = new HashMap<>();
        summary.put("dataType", dataType);
        summary.put("code", code);
        int recordCount = 0;
        if (code == 0 && response != null) {
            Object data = response.get("data");
            // Counts every raw entry, including ones the parsers later skip as non-maps; stays 0
            // when data is not a list.
            if (data instanceof List) recordCount = ((List) data).size();
            switch (dataType) {
                case 1282:
                    parseSport(response, builder, summary);
                    break;
                case 1284:
                    parseSleep(response, builder, summary);
                    break;
                case 1286:
                    parseHeart(response, builder, summary);
                    break;
                case 1288:
                    parseBlood(response, builder, summary);
                    break;
                case 1289:
                    parseAllMetrics(response, builder, summary);
                    break;
                case 1331:
                    parseBodyData(response, builder, summary);
                    break;
                case 1325:
                    parseSportMode(response, builder, summary);
                    break;
                case 3445:
                    parsePhysiotherapy(response, builder, summary);
                    break;
                case 1327:
                    parseComprehensive(response, builder, summary);
                    break;
                // Unknown type codes still get a summary and a sync result, but nothing is parsed.
                default:
                    break;
            }
        }
        summary.put("recordCount", recordCount);
        // The summary is registered before noteSyncResult, and parsers may already have added
        // their counts to it.
        builder.putTypeResult(dataType, summary);
        builder.noteSyncResult(dataType, code, recordCount);
    }

    /**
     * Points with a non-positive time or value are dropped before the series is created, so a
     * metric with only zero readings never appears in trends; (5000, 72) is kept, (0, 72) is not.
     */
    private static void addPoint(Builder builder, String key, long timestampMs, double value) {
        if (timestampMs <= 0 || value <= 0) return;
        HashMap<String,Object> series = builder.series(key);
        ((List<Double>) series.get("timestamps")).add((double) timestampMs);
        ((List<Double>) series.get("values")).add(value);
    }

    private static void setLatestInt(HashMap<String,Object> latest, String key, int value) {
        if (value > 0) latest.put(key, value);
    }

    private static void setLatestDouble(HashMap<String,Object> latest, String key, double value) {
        if (value > 0) latest.put(key, value);
    }

    /**
     * The first key holding a Number wins and is truncated to long; strings are not parsed here,
     * and 0 means no usable time.
     */
    private static long recordTime(Map<?,?> item, String... keys) {
        for (String key : keys) {
            Object v = item.get(key);
            if (v instanceof Number) return ((Number) v).longValue();
        }
        return 0;
    }

    /**
     * The float part counts as tenths: int 36 and float 5 give 36.5, while float 12 would add 1.2.
     */
    private static double bodyTempFrom(Map<?,?> item) {
        int intPart = safeInt(item.get("tempIntValue"));
        int floatPart = safeInt(item.get("tempFloatValue"));
        if (intPart <= 0 && floatPart <= 0) return 0;
        return intPart + floatPart / 10.0;
    }

    /**
     * Same tenths rule as body temperature: integer 42 and float 3 give 42.3; both parts
     * non-positive gives 0.
     */
    private static double pressureFrom(Map<?,?> item) {
        int intPart = safeInt(item.get("pressureInteger"));
        int floatPart = safeInt(item.get("pressureFloat"));
        if (intPart <= 0 && floatPart <= 0) return 0;
        return intPart + floatPart / 10.0;
    }

    /**
     * Sums sportStep over all map entries and, only if positive, writes the total to summary,
     * latest and bundle, replacing any earlier steps.
     */
    private static void parseSport(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        int total = 0;
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            total += safeInt(((Map) o).get("sportStep"));
        }
        if (total > 0) {
            summary.put("steps", total);
            builder.latest.put("steps", total);
            builder.bundle.put("steps", total);
        }
    }

    /**
     * Keeps every valid night as history and merges the one with the largest sort key into the
     * bundle and latest.
     */
    private static void parseSleep(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        long bestSortKey = Long.MIN_VALUE;
        HashMap<String,Object> best = null;
        List<HashMap<String,Object>> nights = new ArrayList<>();
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            HashMap<String,Object> night = parseNightSleep(item);
            // Nights rejected by parseNightSleep are left out of both the history and the
            // best-night choice.
            if (night == null) continue;
            // History holds a separate copy, so it does not share a map with the night merged
            // below.
            nights.add(new HashMap<>(night));
            long sortKey = nightSortKey(item);
            // bestSortKey starts at Long.MIN_VALUE, so even a night with no time (sort key 0) can
            // become best. With `>=`, a later list entry wins a tie.
            if (sortKey >= bestSortKey) {
                bestSortKey = sortKey;
                best = night;
            }
        }
        // The history from this response replaces any earlier sleepHistory rather than extending
        // it.
        if (!nights.isEmpty()) {
            builder.bundle.put("sleepHistory", nights);
            summary.put("nightCount", nights.size());
        }
        if (best != null) {
            // Keys absent from the best night, such as a missing endTimeMs, leave earlier values
            // in bundle and latest untouched.
            mergeSleepInto(builder.bundle, best);
            mergeSleepInto(builder.latest, best);
        }
    }

    /**
     * Every timed positive reading goes to the heartRate trend; the latest is the reading with the
     * highest time, a later entry winning ties.
     */
    private static void parseHeart(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        long bestTs = 0;
        int bestHr = 0;
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            int hr = safeInt(item.get("heartValue"));
            long ts = recordTime(item, "heartStartTime", "startTime");
            addPoint(builder, "heartRate", ts, hr);
            // bestTs starts at 0, so an untimed reading can still become latest while no timed one
            // has been seen.
            if (ts >= bestTs && hr > 0) {
                bestTs = ts;
                bestHr = hr;
            }
        }
        if (bestHr > 0) setLatestInt(builder.latest, "heartRate", bestHr);
    }

    private static void parseBlood(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        long bestTs = 0;
        int bestSbp = 0, bestDbp = 0;
        // Called before the loop, so "bloodPressure" appears in trends whenever data is a list,
        // even with no valid points.
        HashMap<String,Object> bp = builder.bpSeries();
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            int sbp = safeInt(item.get("bloodSBP"));
            int dbp = safeInt(item.get("bloodDBP"));
            long ts = recordTime(item, "bloodStartTime", "startTime");
            // A trend point needs a time and both pressures positive; the latest choice below only
            // needs sbp.
            if (ts > 0 && sbp > 0 && dbp > 0) {
                ((List<Double>) bp.get("timestamps")).add((double) ts);
                ((List<Double>) bp.get("sbp")).add((double) sbp);
                ((List<Double>) bp.get("dbp")).add((double) dbp);
            }
            // A newest reading with dbp 0 is still chosen; setLatestInt then skips dbp and leaves
            // any earlier latest dbp in place.
            if (ts >= bestTs && sbp > 0) {
                bestTs = ts;
                bestSbp = sbp;
                bestDbp = dbp;
            }
        }
        if (bestSbp > 0) {
            setLatestInt(builder.latest, "sbp", bestSbp);
            setLatestInt(builder.latest, "dbp", bestDbp);
        }
    }

    /**
     * Starting values come from latest, so metrics absent here keep what earlier responses set.
     */
    private static void parseAllMetrics(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        long stamp = 0;
        int hr = safeInt(builder.latest.get("heartRate"));
        int spo2 = safeInt(builder.latest.get("spo2"));
        int hrv = safeInt(builder.latest.get("hrv"));
        double temp = safeDouble(builder.latest.get("temperature"));
        int sbp = safeInt(builder.latest.get("sbp"));
        int dbp = safeInt(builder.latest.get("dbp"));
        int steps = safeInt(builder.latest.get("steps"));
        int rr = safeInt(builder.latest.get("respiratoryRate"));
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            // Only startTime is read for these records.
            long ts = recordTime(item, "startTime");
            int hrValue = safeInt(item.get("heartValue"));
            int spo2Value = safeInt(item.get("OOValue"));
            int hrvValue = safeInt(item.get("hrvValue"));
            double tempValue = bodyTempFrom(item);
            int sbpValue = safeInt(item.get("SBPValue"));
            int dbpValue = safeInt(item.get("DBPValue"));
            int stepValue = safeInt(item.get("stepValue"));
            int rrValue = safeInt(item.get("respiratoryRateValue"));
            addPoint(builder, "heartRate", ts, hrValue);
            addPoint(builder, "spo2", ts, spo2Value);
            addPoint(builder, "hrv", ts, hrvValue);
            addPoint(builder, "temperature", ts, tempValue);
            addPoint(builder, "respiratoryRate", ts, rrValue);
            if (ts > 0 && sbpValue > 0 && dbpValue > 0) {
                // Here the blood pressure series is created lazily, only when a complete timed
                // pair exists.
                HashMap<String,Object> bp = builder.bpSeries();
                ((List<Double>) bp.get("timestamps")).add((double) ts);
                ((List<Double>) bp.get("sbp")).add((double) sbpValue);
                ((List<Double>) bp.get("dbp")).add((double) dbpValue);
            }
            // Each metric is updated only when positive, so latest values can come from different
            // records: ts 100 with hr 70 and spo2 98, then ts 200 with hr 0 and spo2 97, gives hr
            // 70 and spo2 97. stamp starts at 0 whatever the time of the seeded values.
            if (ts >= stamp) {
                stamp = ts;
                if (hrValue > 0) hr = hrValue;
                if (spo2Value > 0) spo2 = spo2Value;
                if (hrvValue > 0) hrv = hrvValue;
                if (tempValue > 0) temp = tempValue;
                if (sbpValue > 0) { sbp = sbpValue; dbp = dbpValue; }
                // Steps get no trend series; they only reach latest and the bundle.
                if (stepValue > 0) steps = stepValue;
                if (rrValue > 0) rr = rrValue;
            }
        }
        if (hr > 0) setLatestInt(builder.latest, "heartRate", hr);
        if (spo2 > 0) setLatestInt(builder.latest, "spo2", spo2);
        if (hrv > 0) setLatestInt(builder.latest, "hrv", hrv);
        if (temp > 0) setLatestDouble(builder.latest, "temperature", temp);
        if (rr > 0) setLatestInt(builder.latest, "respiratoryRate", rr);
        if (sbp > 0) {
            setLatestInt(builder.latest, "sbp", sbp);
            setLatestInt(builder.latest, "dbp", dbp);
        }
        if (steps > 0) {
            setLatestInt(builder.latest, "steps", steps);
            // Overwrites any step total an earlier response put into the bundle.
            builder.bundle.put("steps", steps);
        }
    }

    /**
     * Takes stress from the pressure fields and HRV from integer and tenth fields, using the same
     * newest-record rule as parseAllMetrics.
     */
    private static void parseBodyData(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        long stamp = 0;
        double stress = safeDouble(builder.latest.get("stress"));
        int hrv = safeInt(builder.latest.get("hrv"));
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            long ts = recordTime(item, "time", "startTime");
            double pressure = pressureFrom(item);
            int hrvInt = safeInt(item.get("hrvInteger"));
            int hrvFloat = safeInt(item.get("hrvFloat"));
            // HRV needs a positive integer part, so 0 and 5 give 0 and are skipped.
            double hrvValue = hrvInt > 0 ? hrvInt + hrvFloat / 10.0 : 0;
            addPoint(builder, "stress", ts, pressure);
            addPoint(builder, "hrv", ts, hrvValue);
            if (ts >= stamp) {
                stamp = ts;
                if (pressure > 0) stress = pressure;
                // The trend keeps 45.6 while latest stores the rounded integer 46.
                if (hrvValue > 0) hrv = (int) Math.round(hrvValue);
            }
        }
        if (stress > 0) setLatestDouble(builder.latest, "stress", stress);
        if (hrv > 0) setLatestInt(builder.latest, "hrv", hrv);
    }

    /**
     * Builds one row per map entry, including rows that end up empty, plus trends and latest
     * values for blood sugar, uric acid and cholesterol.
     */
    private static void parseComprehensive(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        List<HashMap<String,Object>> rows = new ArrayList<>();
        long bestTs = 0;
        double bestSugar = 0, bestUric = 0, bestChol = 0;
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            long ts = recordTime(item, "time", "startTime");
            int sugarInt = safeInt(item.get("bloodSugarInteger"));
            int sugarFloat = safeInt(item.get("bloodSugarFloat"));
            // Integer 5 and float 6 give 5.6; a non-positive integer part discards the reading.
            double sugar = sugarInt > 0 ? sugarInt + sugarFloat / 10.0 : 0;
            int uric = safeInt(item.get("uricAcid"));
            int cholInt = safeInt(item.get("cholesterolInteger"));
            int cholFloat = safeInt(item.get("cholesterolFloat"));
            double chol = cholInt > 0 ? cholInt + cholFloat / 10.0 : 0;
            HashMap<String,Object> row = new HashMap<>();
            if (ts > 0) row.put("timestamp", (double) ts);
            if (sugar > 0) row.put("bloodSugar", sugar);
            if (uric > 0) row.put("uricAcid", uric);
            if (chol > 0) row.put("cholesterol", chol);
            rows.add(row);
            addPoint(builder, "bloodSugar", ts, sugar);
            addPoint(builder, "uricAcid", ts, uric);
            addPoint(builder, "cholesterol", ts, chol);
            // Each value updates only when positive, so the latest values may come from different
            // records.
            if (ts >= bestTs) {
                bestTs = ts;
                if (sugar > 0) bestSugar = sugar;
                if (uric > 0) bestUric = uric;
                if (chol > 0) bestChol = chol;
            }
        }
        // Replaces any comprehensiveRecords from an earlier response.
        if (!rows.isEmpty()) builder.bundle.put("comprehensiveRecords", rows);
        if (bestSugar > 0) builder.latest.put("bloodSugar", bestSugar);
        if (bestUric > 0) builder.latest.put("uricAcid", bestUric);
        if (bestChol > 0) builder.latest.put("cholesterol", bestChol);
        // Counts all rows, empty ones included; it is set only when data is a list.
        summary.put("comprehensiveCount", rows.size());
    }

    /**
     * Each map entry becomes one workout row; numeric fields default to 0 through safeInt, and
     * times appear only when positive.
     */
    private static void parseSportMode(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        List<HashMap<String,Object>> rows = new ArrayList<>();
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            HashMap<String,Object> row = new HashMap<>();
            long start = recordTime(item, "startTime");
            long end = recordTime(item, "endTime");
            if (start > 0) row.put("startTimeMs", (double) start);
            if (end > 0) row.put("endTimeMs", (double) end);
            row.put("sportMode", safeInt(item.get("sportMode")));
            row.put("steps", safeInt(item.get("sportSteps")));
            row.put("calories", safeInt(item.get("sportCalories")));
            row.put("distance", safeInt(item.get("sportDistances")));
            row.put("avgHeartRate", safeInt(item.get("sportHeartRate")));
            row.put("durationSec", safeInt(item.get("sportTime")));
            rows.add(row);
        }
        if (!rows.isEmpty()) builder.bundle.put("workoutHistory", rows);
        summary.put("workoutCount", rows.size());
    }

    /**
     * Start time is the first numeric value among three keys in order; duration and mode default
     * to 0.
     */
    private static void parsePhysiotherapy(HashMap response, Builder builder, HashMap<String,Object> summary) {
        Object dataObj = response.get("data");
        if (!(dataObj instanceof List)) return;
        List<HashMap<String,Object>> rows = new ArrayList<>();
        for (Object o : (List) dataObj) {
            if (!(o instanceof Map)) continue;
            Map<?,?> item = (Map<?,?>) o;
            HashMap<String,Object> row = new HashMap<>();
            long start = recordTime(item, "physiotherapyStartTime", "startTime", "time");
            if (start > 0) row.put("startTimeMs", (double) start);
            row.put("durationMin", safeInt(item.get("physiotherapyDuration")));
            row.put("mode", safeInt(item.get("physiotherapyMode")));
            rows.add(row);
        }
        if (!rows.isEmpty()) builder.bundle.put("physiotherapyHistory", rows);
        summary.put("physioCount", rows.size());
    }

    /**
     * Integer keys are truncated through copyInt and the rest kept as doubles; non-positive or
     * missing values leave the root's existing value in place.
     */
    private static void promoteLatestScalars(HashMap<String,Object> root, HashMap<String,Object> latest) {
        copyInt(root, latest, "heartRate");
        copyInt(root, latest, "spo2");
        copyInt(root, latest, "hrv");
        copyInt(root, latest, "steps");
        copyInt(root, latest, "sbp");
        copyInt(root, latest, "dbp");
        copyInt(root, latest, "respiratoryRate");
        copyDouble(root, latest, "temperature");
        copyDouble(root, latest, "stress");
        copyDouble(root, latest, "bloodSugar");
        copyDouble(root, latest, "uricAcid");
        copyDouble(root, latest, "cholesterol");
    }

    /**
     * Truncates before testing, so 36.9 becomes 36 and 0.4 becomes 0 and is skipped.
     */
    private static void copyInt(HashMap<String,Object> root, HashMap<String,Object> latest, String key) {
        Object v = latest.get(key);
        if (v instanceof Number && ((Number) v).intValue() > 0) {
            root.put(key, ((Number) v).intValue());
        }
    }

    private static void copyDouble(HashMap<String,Object> root, HashMap<String,Object> latest, String key) {
        Object v = latest.get(key);
        if (v instanceof Number && ((Number) v).doubleValue() > 0) {
            root.put(key, ((Number) v).doubleValue());
        }
    }

    /**
     * HashMap values are copied recursively and lists one level deep; elements are shared, and
     * other map types are copied by reference.
     */
    private static HashMap<String,Object> deepCopyMap(HashMap<String,Object> source) {
        HashMap<String,Object> copy = new HashMap<>();
        for (Map.Entry<String,Object> e : source.entrySet()) {
            Object v = e.getValue();
            if (v instanceof HashMap) {
                copy.put(e.getKey(), deepCopyMap((HashMap) v));
            } else if (v instanceof List) {
                copy.put(e.getKey(), new ArrayList<>((List<?>) v));
            } else {
                copy.put(e.getKey(), v);
            }
        }
        return copy;
    }

    /**
     * Numbers are truncated (72.9 gives 72) and integer strings parsed ("72" gives 72); "72.5",
     * null or any other type gives 0.
     */
    private static int safeInt(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try { return Integer.parseInt((String) v); } catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    /**
     * Unlike safeInt, strings are not parsed and give 0.
     */
    private static double safeDouble(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        return 0;
    }

    /**
     * Values of 600 or more count as seconds and are rounded to minutes; smaller ones count as
     * minutes. 5400 gives 90, 630 gives 11, 599 stays 599 and 600 gives 10.
     */
    private static int toMinutes(int raw) {
        if (raw <= 0) return 0;
        return raw >= 600 ? Math.round(raw / 60f) : raw;
    }

    /**
     * Prefers endTime, then startTime, then 0, so a night with no numeric time sorts below any
     * timed night.
     */
    private static long nightSortKey(Map<?,?> night) {
        Object end = night.get("endTime");
        if (end instanceof Number) return ((Number) end).longValue();
        Object start = night.get("startTime");
        if (start instanceof Number) return ((Number) start).longValue();
        return 0;
    }

    /**
     * Awake time is excluded from the total; a night totalling 0 or over 720 minutes is rejected,
     * e.g. deep 300, light 400 and rem 60 make 760.
     */
    private static HashMap<String,Object> parseNightSleep(Map<?,?> item) {
        int deep = toMinutes(safeInt(item.get("deepSleepTotal")));
        int light = toMinutes(safeInt(item.get("lightSleepTotal")));
        int rem = toMinutes(safeInt(item.get("rapidEyeMovementTotal")));
        int awake = toMinutes(safeInt(item.get("wakeDuration")));
        int total = deep + light + rem;
        if (total <= 0 || total > 720) return null;
        HashMap<String,Object> night = new HashMap<>();
        night.put("totalMinutes", total);
        night.put("deepMinutes", deep);
        night.put("lightMinutes", light);
        night.put("remMinutes", rem);
        night.put("awakeMinutes", awake);
        // Times are copied only when numeric and stored as doubles.
        if (item.get("startTime") instanceof Number) night.put("startTimeMs", ((Number) item.get("startTime")).doubleValue());
        if (item.get("endTime") instanceof Number) night.put("endTimeMs", ((Number) item.get("endTime")).doubleValue());
        return night;
    }

    /**
     * Copies only the keys the night actually has, leaving other target keys as they were.
     */
    private static void mergeSleepInto(HashMap<String,Object> target, HashMap<String,Object> night) {
        copyIfPresentInt(target, night, "totalMinutes");
        copyIfPresentInt(target, night, "deepMinutes");
        copyIfPresentInt(target, night, "lightMinutes");
        copyIfPresentInt(target, night, "remMinutes");
        copyIfPresentInt(target, night, "awakeMinutes");
        copyIfPresentDouble(target, night, "startTimeMs");
        copyIfPresentDouble(target, night, "endTimeMs");
    }

    /**
     * Copies the value unchanged, whatever its type; copyIfPresentDouble below does the same.
     */
    private static void copyIfPresentInt(HashMap<String,Object> target, HashMap<String,Object> night, String key) {
        if (night.containsKey(key)) target.put(key, night.get(key));
    }

    private static void copyIfPresentDouble(HashMap<String,Object> target, HashMap<String,Object> night, String key) {
        if (night.containsKey(key)) target.put(key, night.get(key));
    }
}
