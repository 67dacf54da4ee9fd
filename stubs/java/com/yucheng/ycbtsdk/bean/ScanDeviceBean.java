// Part of the stand-in for the wristband vendor's SDK (com.yucheng.ycbtsdk, not obtainable here),
// written from its callers in com.ralrivia.sleep.healthwear: a band found by a scan.
package com.yucheng.ycbtsdk.bean;

import android.bluetooth.BluetoothDevice;

public class ScanDeviceBean {
  /** The phone's handle on the band; null when its address is not one Android takes. */
  public BluetoothDevice device;
  private final String deviceMac;
  private final String deviceName;
  private final int deviceRssi;
  private final int battery;

  public ScanDeviceBean(BluetoothDevice device, String mac, String name, int rssi, int battery) {
    this.device = device;
    this.deviceMac = mac;
    this.deviceName = name;
    this.deviceRssi = rssi;
    this.battery = battery;
  }

  public String getDeviceMac() {
    return deviceMac;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public int getDeviceRssi() {
    return deviceRssi;
  }

  public int getBattery() {
    return battery;
  }
}
