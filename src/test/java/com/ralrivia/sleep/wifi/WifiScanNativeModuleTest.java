package com.ralrivia.sleep.wifi;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostSession;

@RunWith(RobolectricTestRunner.class)
public class WifiScanNativeModuleTest {
  private final HostSession host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));

  @Test
  public void scanListsTheNetworksAroundAndTheCurrentOne() throws Exception {
    host.line("wifi on");
    host.line("wifi network \"Home\" -48 2437 \"[WPA2-PSK-CCMP][ESS]\"");
    host.line("wifi network \"Cafe\" -70 5180 \"[ESS]\"");
    host.line("wifi network \"\" -80 2412 \"[ESS]\"");
    host.line("wifi connected \"Home\"");
    ReadableMap result = (ReadableMap) host.line("WifiScanNativeModule.scanNetworks").value;
    assertEquals("Home", result.getString("currentSsid"));
    assertEquals(true, result.getBoolean("locationEnabled"));
    ReadableArray networks = result.getArray("networks");
    assertEquals(2, networks.size());
    assertEquals("{\"ssid\":\"Home\",\"rssi\":-48,\"frequency\":2437,\"secure\":true}", networks.getMap(0).toString());
    assertEquals("{\"ssid\":\"Cafe\",\"rssi\":-70,\"frequency\":5180,\"secure\":false}", networks.getMap(1).toString());
  }

  @Test
  public void scanRejectsWhenWifiIsOff() throws Exception {
    host.line("wifi off");
    assertEquals("WIFI_OFF", host.line("WifiScanNativeModule.scanNetworks").code);
  }
}
