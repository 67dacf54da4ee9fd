/*
 * Drives the radar module through a HostSession, whose lines switch Bluetooth on, place radars or
 * other devices, change or drop a placed radar, make bridge calls and let virtual time pass with
 * wait. Tests check resolved values or rejection codes, the ordered host.events list, and the
 * foreground notification read through Robolectric's NotificationManager shadow. Events give MACs
 * without colons. A connected:false event with no error comes at each connect attempt and at
 * disconnect, and the reconnect tests count these to time the retries.
 */
package com.ralrivia.sleep.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import com.facebook.react.bridge.ReadableMap;
import com.ralrivia.sleep.MainActivity;
import com.ralrivia.sleep.R;
import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostPromise;
import standin.HostSession;

@RunWith(RobolectricTestRunner.class)
public class RadarNativeModuleTest {
  private static final String RADAR = "device radar AA:BB:CC:DD:EE:01 {\"name\":\"HPM_RADAR\",\"inBed\":true,"
      + "\"breath\":14,\"heart\":62,\"turns\":3,\"signal\":80,\"alarm\":2,"
      + "\"breathWave\":[101,102,103,104,105,106,107,108,109],\"heartWave\":[201,202,203,204,205,206,207,208,209]}";
  private static final String CONNECTED = "onConnectionStateChange {\"connected\":true,\"mac\":\"AABBCCDDEE01\"}";
  private static final String ATTEMPT = "onConnectionStateChange {\"connected\":false,\"mac\":\"AABBCCDDEE01\"}";
  private HostSession host;

  @Before
  public void setUp() {
    host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));
  }

  /**
   * Bluetooth must be on before placing and connecting. A second of waiting lets the link and the
   * first readings arrive.
   */
  private HostPromise connect() throws Exception {
    host.line("bluetooth on");
    host.line(RADAR);
    HostPromise p = host.line("RadarNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    host.line("wait 1000");
    return p;
  }

  private long count(String event) {
    return host.events.stream().filter(e -> e.startsWith(event)).count();
  }

  /**
   * Returns the text of the first event named exactly name, or "none". A missing event then fails
   * a contains check instead of throwing.
   */
  private String first(String name) {
    return host.events.stream().filter(e -> e.startsWith(name + " ")).findFirst().orElse("none");
  }

  private StatusBarNotification[] notifications() {
    return shadowOf(host.app.getSystemService(NotificationManager.class)).getActiveNotifications();
  }

  @Test
  public void initResolvesTrue() throws Exception {
    assertEquals(true, host.line("RadarNativeModule.init {}").value);
  }

  @Test
  public void scanListsEachRadarOnceLeavesOutExcludedAndOtherDevicesAndStops() throws Exception {
    host.line("bluetooth on");
    host.line(RADAR);
    // The radar at 24:6F:28:AB:C6:1A is excluded below by a lowercase, dash-separated form of its
    // MAC. Pixel, which advertises no service, is never reported, though BR11, also without one,
    // is.
    host.line("device radar 24:6F:28:AB:C6:1A {\"name\":\"BR10\",\"advertiseService\":false}");
    host.line("device radar 11:22:33:44:55:66 {\"name\":\"Pixel\",\"advertiseService\":false}");
    host.line("RadarNativeModule.setScanExcludeMacs [\"24-6f-28-ab-c6-1a\"]");
    assertEquals(true, host.line("RadarNativeModule.startScan 10000").value);
    // The radar seen before the scan started is reported once, at -60. This later sighting at -40
    // brings no second event.
    host.line("device radar AA:BB:CC:DD:EE:01 {\"name\":\"HPM_RADAR\",\"rssi\":-40}");
    host.line("device radar 11:22:33:44:55:77 {\"name\":\"BR11\",\"advertiseService\":false,\"rssi\":-70}");
    assertEquals(true, host.line("RadarNativeModule.stopScan").value);
    // After stopScan, a newly placed device brings no event.
    host.line("device radar 11:22:33:44:55:88 {\"name\":\"BR12\"}");
    assertEquals(java.util.List.of(
        "onScanResult {\"mac\":\"AABBCCDDEE01\",\"name\":\"HPM_RADAR\",\"rssi\":-60}",
        "onScanResult {\"mac\":\"112233445577\",\"name\":\"BR11\",\"rssi\":-70}"), host.events);
  }

  @Test
  public void scanRunsAtLeastThreeSeconds() throws Exception {
    host.line("bluetooth on");
    // Asked for 1000 ms, the scan still reports the radar placed at 2500 ms, but not the device
    // placed at 3100 ms.
    host.line("RadarNativeModule.startScan 1000");
    host.line("wait 2500");
    host.line(RADAR);
    host.line("wait 600");
    host.line("device radar 11:22:33:44:55:88 {\"name\":\"BR12\"}");
    assertEquals(1, count("onScanResult"));
    assertTrue(first("onScanResult").contains("AABBCCDDEE01"));
  }

  @Test
  public void connectResolvesWithNotificationAndDisconnectEndsBoth() throws Exception {
    assertEquals(true, connect().value);
    assertEquals(true, host.line("RadarNativeModule.isConnected").value);
    assertEquals(1, count(CONNECTED));
    StatusBarNotification[] shown = notifications();
    assertEquals(1, shown.length);
    Notification n = shown[0].getNotification();
    // The notification shows the launcher icon, a fixed title and the radar's MAC tail in its
    // text, and tapping it opens MainActivity.
    assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
    assertEquals("小眠生物雷达监测中", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("EE01"));
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    // Disconnect removes the notification and ends with a connected:false event without error.
    assertEquals(true, host.line("RadarNativeModule.disconnect").value);
    assertEquals(false, host.line("RadarNativeModule.isConnected").value);
    assertEquals(0, notifications().length);
    assertEquals(ATTEMPT, host.events.get(host.events.size() - 1));
  }

  @Test
  public void vitalsAndWaveformCarryTheRadarsReadings() throws Exception {
    connect();
    String vitals = first("onVitalsUpdate");
    assertTrue(vitals, vitals.contains("\"heartRate\":62,\"breathRate\":14,\"inBed\":1,\"inBedBool\":true,"
        + "\"signal\":80,\"alarmType\":2,\"movement\":3"));
    assertTrue(first("onWaveformUpdate").contains("\"breathWave\":[101,102,103,104,105,106,107,108,109],"
        + "\"heartWave\":[201,202,203,204,205,206,207,208,209]"));

    // A breath value of zero does not replace the last 14, and leaving the bed gives inBed 0. An
    // alarm of 0 removes alarmType from getVitals.
    host.line("radar AA:BB:CC:DD:EE:01 set {\"heart\":70,\"breath\":0,\"inBed\":false,\"alarm\":0}");
    host.line("wait 1500");
    ReadableMap now = (ReadableMap) host.line("RadarNativeModule.getVitals").value;
    assertEquals(70, now.getInt("heartRate"));
    assertEquals(14, now.getInt("breathRate"));
    assertEquals(0, now.getInt("inBed"));
    assertFalse(now.hasKey("alarmType"));
  }

  @Test
  public void reconnectsTwoSecondsAfterDropAndStaysConnected() throws Exception {
    connect();
    // The drop reports GATT status 8. The retry's attempt event comes between 1900 and 2100 ms
    // later.
    host.line("radar AA:BB:CC:DD:EE:01 drop");
    assertTrue(host.events.contains(
        "onConnectionStateChange {\"connected\":false,\"mac\":\"AABBCCDDEE01\",\"error\":\"GATT status 8\"}"));
    host.line("wait 1900");
    assertEquals(1, count(ATTEMPT));
    host.line("wait 200");
    assertEquals(2, count(ATTEMPT));
    // The reconnect adds just one connected:true however many packets follow. No timeout fires in
    // the next 46 s, and the notification stays up.
    host.line("wait 5000");
    // One connected:true for the reconnect, not one per packet; and no connect timeout 45 s later.
    assertEquals(2, count(CONNECTED));
    host.line("wait 46000");
    assertEquals(2, count(CONNECTED));
    assertFalse(host.events.stream().anyMatch(e -> e.contains("Connection timeout")));
    assertEquals(2, count(ATTEMPT));
    assertEquals(true, host.line("RadarNativeModule.isConnected").value);
    assertEquals(1, notifications().length);
  }

  @Test
  public void reconnectBacksOffWhileTheRadarIsAway() throws Exception {
    connect();
    // Out of range, attempts fail with GATT status 133: the first about 2 s after the drop, the
    // next only between 5.9 and 6.2 s, so the wait grows after each failure. Back in range, an
    // attempt within 9 s links again.
    host.line("radar AA:BB:CC:DD:EE:01 set {\"inRange\":false}");
    host.line("radar AA:BB:CC:DD:EE:01 drop");
    String failed = "onConnectionStateChange {\"connected\":false,\"mac\":\"AABBCCDDEE01\",\"error\":\"GATT status 133\"}";
    host.line("wait 2100");
    assertEquals(1, count(failed));
    host.line("wait 3800");
    assertEquals(1, count(failed));
    host.line("wait 300");
    assertEquals(2, count(failed));
    host.line("radar AA:BB:CC:DD:EE:01 set {\"inRange\":true}");
    host.line("wait 9000");
    assertEquals(2, count(CONNECTED));
  }

  @Test
  public void aDeviceWithoutTheRadarServiceFailsAndKeepAliveTriesAgain() throws Exception {
    host.line("bluetooth on");
    // A device without the radar service rejects at once. The keep-alive tries again about 2 s
    // later, so two Service not found events have appeared by 2100 ms.
    host.line("device ring AA:BB:CC:DD:EE:02 {\"name\":\"R10\"}");
    HostPromise p = host.line("RadarNativeModule.connect \"AA:BB:CC:DD:EE:02\"");
    assertEquals("RADAR_CONNECT_FAILED", p.code);
    host.line("wait 2100");
    assertEquals(2, count("onConnectionStateChange {\"connected\":false,\"mac\":\"AABBCCDDEE02\",\"error\":\"Service not found\"}"));
  }

  @Test
  public void aSecondConnectWhileTheFirstIsPendingStartsAgain() throws Exception {
    host.line("bluetooth on");
    // No device is placed at this MAC. The second connect makes the first reject with
    // RADAR_CONNECT_FAILED and itself stays pending.
    HostPromise first = host.line("RadarNativeModule.connect \"AA:BB:CC:DD:EE:09\"");
    HostPromise second = host.line("RadarNativeModule.connect \"AA:BB:CC:DD:EE:09\"");
    assertEquals("RADAR_CONNECT_FAILED", first.code);
    assertFalse(second.settled());
    assertEquals(0, count("onConnectionStateChange {\"connected\":true"));
  }

  @Test
  public void connectRejectsMissingAndMalformedMac() throws Exception {
    host.line("bluetooth on");
    // An empty MAC rejects INVALID_MAC, but a MAC with non-hex digits rejects CONNECT_FAILED with
    // the address in its message. Neither emits an event.
    assertEquals("INVALID_MAC", host.line("RadarNativeModule.connect \"\"").code);
    HostPromise bad = host.line("RadarNativeModule.connect \"AA:BB:CC:DD:EE:GG\"");
    assertEquals("CONNECT_FAILED", bad.code);
    assertTrue(bad.message.contains("AA:BB:CC:DD:EE:GG"));
    assertTrue(host.events.isEmpty());
  }

  @Test
  public void bluetoothOffRejectsScanAndConnectWithNoBt() throws Exception {
    // Bluetooth is off in a new HostSession, so both calls reject NO_BT and emit no events.
    host.line(RADAR);
    assertEquals("NO_BT", host.line("RadarNativeModule.startScan 3000").code);
    assertEquals("NO_BT", host.line("RadarNativeModule.connect \"AA:BB:CC:DD:EE:01\"").code);
    assertTrue(host.events.isEmpty());
  }
}
