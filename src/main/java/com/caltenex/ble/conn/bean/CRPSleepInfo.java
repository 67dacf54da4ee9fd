/*
 * Immutable night summary read through getters; the details list and rawBytes are stored and
 * returned as passed, so later changes show through. totalTime leaves awake time out: deep 90,
 * light 240 and REM 80 give 410, with 20 awake minutes kept apart in awakeTime. The constructor
 * checks no sum, so totalTime is whatever the caller passed.
 */
package com.caltenex.ble.conn.bean;

import java.util.List;

/**
 * One night of sleep (frames 2/14 and 7/6): minutes of sleep in all (deep + light + REM) and per
 * stage, the stage segments in the ring's order, and the payload the night was read from.
 */
public class CRPSleepInfo {
    private final int totalTime;
    private final int deepTime;
    private final int lightTime;
    private final int remTime;
    private final int awakeTime;
    private final List<DetailBean> details;
    private final byte[] rawBytes;

    public CRPSleepInfo(int totalTime, int deepTime, int lightTime, int remTime, int awakeTime,
            List<DetailBean> details, byte[] rawBytes) {
        this.totalTime = totalTime;
        this.deepTime = deepTime;
        this.lightTime = lightTime;
        this.remTime = remTime;
        this.awakeTime = awakeTime;
        this.details = details;
        this.rawBytes = rawBytes;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getDeepTime() {
        return deepTime;
    }

    public int getLightTime() {
        return lightTime;
    }

    public int getRemTime() {
        return remTime;
    }

    public int getAwakeTime() {
        return awakeTime;
    }

    public List<DetailBean> getDetails() {
        return details;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    /**
     * One stage segment: its type (0 awake, 1 light, 2 deep, 3 REM), start and end as minutes of
     * the night's first day (past 1440 after midnight), and its length in minutes.
     */
    public static class DetailBean {
        private final int type;
        /**
         * Start and end cross midnight without wrapping: 23:30 is 1410 and 01:15 the next day is
         * 1515, giving a totalTime of 105.
         */
        private final int startTime;
        private final int endTime;
        /**
         * Stored as given; the constructor does not check it against endTime minus startTime.
         */
        private final int totalTime;

        public DetailBean(int type, int startTime, int endTime, int totalTime) {
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
            this.totalTime = totalTime;
        }

        public int getType() {
            return type;
        }

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }

        public int getTotalTime() {
            return totalTime;
        }
    }
}
