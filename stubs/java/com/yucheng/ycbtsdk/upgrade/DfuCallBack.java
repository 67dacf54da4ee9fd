// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: the firmware upgrade's reports.
package com.yucheng.ycbtsdk.upgrade;

public interface DfuCallBack {
  void connecting();

  void connected();

  void disconnect();

  /** Percent of the image sent, 0..100. */
  void progress(int progress);

  void success();

  void failed(String message);

  void error(String message);

  /** The band already runs this image. */
  void latest();
}
