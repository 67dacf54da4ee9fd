package com.ralrivia.sleep.healthwear;

import java.util.ArrayList;
import java.util.List;

/** Reduces ECG samples to one point per three samples, scaled down and clamped to +/-500. */
final class HealthWearEcgWaveUtil {
    private HealthWearEcgWaveUtil() {}

    static final class PersonState {
        // No state is kept between calls.
        void reset() {
        }

        List<Integer> append(List<Integer> values) {
            List<Integer> out = new ArrayList<>();
            int count = 0;
            int sum = 0;
            for (Integer sample : values) {
                // Null entries are skipped and do not count toward the group of three.
                if (sample != null) {
                    sum += sample;
                    count++;
                    if (count % 3 == 0) {
                        // Three samples of 1200 sum to 3600; 3600 / 40 = 90, 90 / 3 = 30.
                        sum = sum / 40 / 3;
                        if (sum > 500) {
                            sum = 500;
                        }
                        if (sum < -500) {
                            sum = -500;
                        }
                        out.add(sum);
                        sum = 0;
                    }
                }
            }
            return out;
        }
    }
}
