/*
 * Builds the step-history reads: a day's totals on 2/13 and that day's series on 2/18. Each takes
 * a single day byte counting back, sent as given.
 */
package com.caltenex.packet;

/**
 * Steps history commands (current steps are read from FDD1).
 * Layout of each frame: see Frame.
 */
public final class StepsCommands {

    private StepsCommands() {
    }

    /** 2/13 [day]: a day's totals (days back). */
    public static byte[] queryHistorySteps(byte day) {
        return Frame.build(2, 13, day);
    }

    /** 2/18 [day]: a day's steps series (days back). */
    public static byte[] queryHistoryStepsDetails(byte day) {
        return Frame.build(2, 18, day);
    }
}
