/*
 * Checks how the ring module starts, scans, connects and loses its link by feeding lines to a host
 * session that places devices and moves the app's clock forward with wait commands. Each test
 * starts with Bluetooth on and reads results from the returned promises' value, code and message
 * and from the events the session records. Promises settle only as time passes, so each connect is
 * followed by a wait before its promise is read. Later tests cover links that drop, overlapping
 * connects, a device that never answers, and a firmware check cut off by a disconnect.
 */
package com.ralrivia.sleep.crp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostPromise;
import standin.HostSession;

/** The ring module's start, scan and link against stand-in rings, as the host drives it. */
@RunWith(RobolectricTestRunner.class)
public class CRPNativeModuleConnectionTest {
  /**
   * No platform field is given, and the scan test expects this ring to be reported with the
   * platform constant it lists for it.
   */
  private static final String RING = "device ring AA:BB:CC:DD:EE:01 {\"name\":\"R10\",\"rssi\":-55,\"battery\":87,\"steps\":5234}";
  private static final String CONNECTED = "onConnectionStateChange {\"connected\":true,\"mac\":\"AA:BB:CC:DD:EE:01\"}";
  private static final String LOST = "onConnectionStateChange {\"connected\":false,\"mac\":\"AA:BB:CC:DD:EE:01\"}";
  private HostSession host;

  @Before
  public void setUp() throws Exception {
    host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));
    host.line("bluetooth on");
  }

  private List<String> events(String name) {
    // Matches the name plus a space, so one event name is not taken as a prefix of a longer one.
    return host.events.stream().filter(e -> e.startsWith(name + " ")).collect(Collectors.toList());
  }

  @Test
  public void initResolvesTrue() throws Exception {
    assertEquals(true, host.line("CRPNativeModule.init \"key\"").value);
  }

  @Test
  public void scanReportsEachRingOnceWithItsPlatformAndLeavesOutOtherDevices() throws Exception {
    host.line(RING);
    host.line("device ring AA:BB:CC:DD:EE:02 {\"name\":\"R11\",\"rssi\":-70,\"platform\":\"goodix\"}");
    // A ring advertising platform none and a radar device are expected to be left out of the
    // results.
    host.line("device ring AA:BB:CC:DD:EE:03 {\"name\":\"Pixel\",\"platform\":\"none\"}");
    host.line("device radar AA:BB:CC:DD:EE:09 {\"name\":\"HPM_RADAR\"}");
    // startScan resolves null at once, and results come out when the 3000 ms scan ends.
    assertEquals(null, host.line("CRPNativeModule.startScan 3000").value);
    // A second sighting of the first ring at -40 must add no result and must not change its
    // reported rssi of -55.
    host.line("device ring AA:BB:CC:DD:EE:01 {\"name\":\"R10\",\"rssi\":-40}");
    host.line("wait 3000");
    // The scanner hands its results over in no fixed order.
    assertEquals(List.of(
        "onScanResult {\"mac\":\"AA:BB:CC:DD:EE:01\",\"name\":\"R10\",\"rssi\":-55,\"platform\":\"PLATFORM_BLUETRUM\"}",
        "onScanResult {\"mac\":\"AA:BB:CC:DD:EE:02\",\"name\":\"R11\",\"rssi\":-70,\"platform\":\"PLATFORM_GOODIX\"}"),
        host.events.stream().sorted().collect(Collectors.toList()));
  }

  @Test
  public void connectHandshakesReportsTheLinkAndDisconnects() throws Exception {
    host.line(RING);
    // The lowercase MAC is accepted, and the connected event reports it in uppercase.
    HostPromise p = host.line("CRPNativeModule.connect \"aa:bb:cc:dd:ee:01\"");
    host.line("wait 1000");
    assertEquals(true, p.value);
    assertEquals(List.of(CONNECTED), events("onConnectionStateChange"));
    assertEquals(true, host.line("CRPNativeModule.isConnected").value);
    host.line("wait 3000");
    // The handshake's battery read and the refresh's steps read came back from the ring.
    assertTrue(events("onVitalsUpdate").contains("onVitalsUpdate {\"battery\":87,\"charging\":false,\"mac\":\"AA:BB:CC:DD:EE:01\"}"));
    assertEquals("onStepsUpdate {\"steps\":5234,\"distance\":0,\"calories\":0}", events("onStepsUpdate").get(0));

    // disconnect resolves null, and its event carries no mac field, unlike the event sent when a
    // link drops.
    assertEquals(null, host.line("CRPNativeModule.disconnect").value);
    assertEquals("onConnectionStateChange {\"connected\":false}", host.events.get(host.events.size() - 1));
    assertEquals(false, host.line("CRPNativeModule.isConnected").value);
  }

  @Test
  public void connectRejectsAnEmptyMac() throws Exception {
    // A blank MAC is rejected immediately, with no wait needed.
    HostPromise p = host.line("CRPNativeModule.connect \"  \"");
    assertEquals("INVALID_MAC", p.code);
  }

  @Test
  public void aDeviceWithoutTheRingServiceIsClosedAndTheConnectRejected() throws Exception {
    // The device is present but lacks the ring service, so the connect fails; exactly one
    // disconnected event with its MAC is expected and no connected event.
    host.line("device radar AA:BB:CC:DD:EE:01 {\"name\":\"HPM_RADAR\"}");
    HostPromise p = host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    host.line("wait 1000");
    assertEquals("CONNECT_FAIL", p.code);
    assertEquals(List.of(LOST), events("onConnectionStateChange"));
    assertEquals(false, host.line("CRPNativeModule.isConnected").value);
  }

  @Test
  public void aDroppedLinkIsReportedAndAConnectRestoresIt() throws Exception {
    host.line(RING);
    host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    host.line("wait 1000");
    // Dropping the link from the ring's side produces the lost event without any module call.
    host.line("ring AA:BB:CC:DD:EE:01 drop");
    assertEquals(List.of(CONNECTED, LOST), events("onConnectionStateChange"));
    assertEquals(false, host.line("CRPNativeModule.isConnected").value);
    HostPromise again = host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    host.line("wait 1000");
    assertEquals(true, again.value);
    assertEquals(true, host.line("CRPNativeModule.isConnected").value);
  }

  @Test
  public void aPendingConnectIsSettledByAnotherConnectOrADisconnect() throws Exception {
    host.line(RING);
    // No device is placed at EE:05, so this connect would stay pending; the following connect to
    // the placed ring settles it as CONNECT_FAIL.
    HostPromise silent = host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:05\"");
    HostPromise ring = host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    host.line("wait 1000");
    assertEquals("CONNECT_FAIL", silent.code);
    assertEquals(true, ring.value);
    HostPromise again = host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:05\"");
    host.line("wait 1000");
    // A disconnect also settles a connect still pending to a silent address.
    host.line("CRPNativeModule.disconnect");
    assertEquals("CONNECT_FAIL", again.code);
  }

  @Test
  public void aDisconnectWhileTheFirmwareCheckAwaitsTheVersionRejectsTheCheck() throws Exception {
    host.line(RING);
    host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    host.line("wait 3000");
    host.line("ring AA:BB:CC:DD:EE:01 set {\"firmware\":\"1.9.0\"}");
    HostPromise check = host.line("CRPNativeModule.checkFirmwareUpdate");
    // After 300 ms the check is still waiting for the ring's version reply, and the disconnect
    // must reject it rather than leave it pending.
    host.line("wait 300");
    host.line("CRPNativeModule.disconnect");
    host.line("wait 1000");
    assertEquals("CHECK_FIRMWARE_FAIL", check.code);
  }

  @Test
  public void aRingThatNeverAnswersTimesOut() throws Exception {
    HostPromise p = host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:05\"");
    // At 29 s the promise is still open and by 31 s it has rejected, so the timeout falls between
    // the two.
    host.line("wait 29000");
    assertEquals(false, p.settled());
    host.line("wait 2000");
    assertEquals("CONNECT_FAIL", p.code);
    assertEquals("Connection timeout", p.message);
  }
}
