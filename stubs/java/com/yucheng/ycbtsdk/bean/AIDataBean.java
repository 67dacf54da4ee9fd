// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: the ECG analysis' result.
package com.yucheng.ycbtsdk.bean;

public class AIDataBean {
  /** Beats per minute read from the R peaks. */
  public int heart;
  /** 1 regular beats, 14 noise (no beats found). */
  public int qrstype;
  public boolean is_atrial_fibrillation;
}
