// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: AITools, a plain stand-in for the
// vendor's ECG analysis (an outside algorithm). It reads the samples it is given (the live test's
// samples, which the SDK hands it, or a downloaded record), finds the R peaks and computes the heart
// rate, the beat-interval variability (SDNN, RMSSD), an irregular-rhythm flag and simple indices
// from them. It gives no fixed answer: without beats there is no result.
package com.yucheng.ycbtsdk;

import android.os.Handler;
import android.os.Looper;
import com.yucheng.ycbtsdk.bean.AIDataBean;
import com.yucheng.ycbtsdk.bean.HealthNormBean;
import com.yucheng.ycbtsdk.response.AIDiagnosisResponse;
import java.util.ArrayList;
import java.util.List;

public final class AITools {
  /** Samples per second of the band's ECG. */
  static final int SAMPLE_RATE = 250;
  private static final AITools INSTANCE = new AITools();

  private final List<Integer> samples = new ArrayList<>();
  private AIDataBean result;
  private HealthNormBean norm;
  private int hrv;
  private int heart;

  public static AITools getInstance() {
    return INSTANCE;
  }

  /** Starts a new analysis: forgets the samples and the last result. */
  public void init() {
    samples.clear();
    result = null;
    norm = null;
    hrv = 0;
    heart = 0;
  }

  /** Samples of the running test. */
  void feed(List<Integer> more) {
    samples.addAll(more);
  }

  /** Analyses the samples held and answers on the main looper. */
  public void getAIDiagnosisResult(AIDiagnosisResponse response) {
    analyse();
    AIDataBean r = result;
    new Handler(Looper.getMainLooper()).post(() -> response.onAIDiagnosisResult(r));
  }

  public AIDataBean getAIResult() {
    return result;
  }

  public int getHRV() {
    return hrv;
  }

  public int getHeart() {
    return heart;
  }

  public HealthNormBean getHealthNorm() {
    return norm;
  }

  /**
   * A stored record's bytes (16-bit little-endian samples) as a wave without its baseline (the
   * mean of the last 0.2 s taken off each sample). The samples are kept for the analysis.
   */
  public List<Integer> ecgRealWaveFiltering(byte[] data) {
    List<Integer> raw = new ArrayList<>();
    for (int i = 0; i + 1 < data.length; i += 2) raw.add((short) ((data[i] & 0xFF) | (data[i + 1] << 8)) + 0);
    feed(raw);
    List<Integer> out = new ArrayList<>();
    int window = SAMPLE_RATE / 5;
    long sum = 0;
    for (int i = 0; i < raw.size(); i++) {
      sum += raw.get(i);
      if (i >= window) sum -= raw.get(i - window);
      out.add((int) (raw.get(i) - sum / Math.min(i + 1, window)));
    }
    return out;
  }

  /** R peaks: local maxima in the top 40 % of the range, at least 0.25 s apart. */
  private void analyse() {
    result = null;
    norm = null;
    hrv = 0;
    heart = 0;
    if (samples.size() < 3) return;
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (int s : samples) {
      min = Math.min(min, s);
      max = Math.max(max, s);
    }
    AIDataBean bean = new AIDataBean();
    result = bean;
    bean.qrstype = 14;
    if (max == min) return;
    double threshold = min + 0.6 * (max - min);
    List<Double> rr = new ArrayList<>();
    int last = -1;
    for (int i = 1; i + 1 < samples.size(); i++) {
      int s = samples.get(i);
      if (s < threshold || s < samples.get(i - 1) || s <= samples.get(i + 1)) continue;
      if (last >= 0 && i - last < SAMPLE_RATE / 4) continue;
      if (last >= 0) rr.add((i - last) * 1000.0 / SAMPLE_RATE);
      last = i;
    }
    if (rr.isEmpty()) return;
    double mean = 0;
    for (double v : rr) mean += v;
    mean /= rr.size();
    double var = 0;
    double diffs = 0;
    for (int i = 0; i < rr.size(); i++) {
      var += (rr.get(i) - mean) * (rr.get(i) - mean);
      if (i > 0) diffs += (rr.get(i) - rr.get(i - 1)) * (rr.get(i) - rr.get(i - 1));
    }
    double sdnn = Math.sqrt(var / rr.size());
    double rmssd = rr.size() > 1 ? Math.sqrt(diffs / (rr.size() - 1)) : 0;
    bean.heart = (int) Math.round(60000 / mean);
    bean.qrstype = 1;
    // Beat intervals varying by more than 15 % of their mean: an irregular rhythm.
    bean.is_atrial_fibrillation = rr.size() >= 3 && sdnn / mean > 0.15;
    heart = bean.heart;
    hrv = (int) Math.round(sdnn);
    HealthNormBean n = new HealthNormBean();
    n.hrvNorm = Math.min(100, sdnn);
    n.pressure = 100 - Math.min(100, rmssd);
    n.body = Math.min(100, rmssd);
    n.heavyLoad = Math.min(100, n.pressure * heart / 100.0);
    n.sympatheticParasympathetic = rmssd > 0 ? sdnn / rmssd : 0;
    n.respiratoryRate = (int) Math.round(heart / 4.0);
    norm = n;
  }
}
