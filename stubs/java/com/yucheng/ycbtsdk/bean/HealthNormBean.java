// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: indices the ECG analysis derives from the beat intervals.
package com.yucheng.ycbtsdk.bean;

public class HealthNormBean {
  public double hrvNorm;
  public double pressure;
  public double body;
  public double heavyLoad;
  public double sympatheticParasympathetic;
  public int respiratoryRate;
}
