/*
 * Drives a simulated ring through HostSession text commands and checks both what the link writes
 * and what it decodes. setUp turns Bluetooth on. connect registers a ring with the given readings,
 * connects to it, waits out the handshake and then clears the printed log, so each test sees only
 * its own traffic. The first test wraps the ring's GATT callback to record the length of every
 * written chunk. The second test serves a history reply that is too long for one notification.
 */
package com.caltenex.protocol;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import com.caltenex.gatt.GattHolder;
import com.caltenex.packet.DeviceCommands;
import com.caltenex.packet.GomoreCommands;
import com.facebook.react.bridge.ReadableMap;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import standin.HostPromise;
import standin.HostSession;
import standin.Json;

/** The rules of the live link to a stand-in ring: the order of the command queue, its chunks, joined notifications. */
@RunWith(RobolectricTestRunner.class)
public class GattLinkTest {
  /**
   * Everything the session prints; the tests filter it for the lines that show frames sent to the
   * ring.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private HostSession host;

  @Before
  public void setUp() throws Exception {
    host = new HostSession(new PrintStream(out, true));
    host.line("bluetooth on");
  }

  private void connect(String readings) throws Exception {
    host.line("device ring AA:BB:CC:DD:EE:01 " + readings);
    host.line("CRPNativeModule.connect \"AA:BB:CC:DD:EE:01\"");
    // The handshake and the first refresh are over by then.
    host.line("wait 4000");
    // Drops the handshake and refresh traffic so that later assertions see only the frames this
    // test causes.
    out.reset();
  }

  @Test
  public void immediateFramesOvertakeQueuedOnesAndFramesGoOutInTwentyByteChunks() throws Exception {
    connect("{\"name\":\"R10\"}");
    BluetoothGatt gatt = GattHolder.getInstance().getGatt();
    ShadowBluetoothGatt shadow = Shadow.extract(gatt);
    BluetoothGattCallback ring = shadow.getGattCallback();
    List<Integer> chunks = new ArrayList<>();
    // Records each chunk's length, then hands the write on to the original callback so the ring
    // still receives it.
    shadow.setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        chunks.add(ch.getValue().length);
        ring.onCharacteristicWrite(g, ch, status);
      }
    });
    CommandQueue queue = CommandQueue.getInstance();
    queue.enqueue(GomoreCommands.sendGomoreKey("0123456789abcdefghijklmnopqrstuv"));
    queue.enqueue(DeviceCommands.sendBindingReminder());
    // Issued after two enqueued frames, yet it is expected second in the log: it goes ahead of the
    // reminder that was queued before it.
    queue.sendImmediately(GomoreCommands.querySavedGomoreKey());
    host.idle();
    List<String> frames = Arrays.stream(out.toString().split("\n"))
        .filter(l -> l.startsWith("ring AA:BB:CC:DD:EE:01 <- ")).map(l -> l.substring(26)).collect(Collectors.toList());
    assertEquals(List.of("7/3 303132333435363738396162636465666768696A6B6C6D6E6F70717273747576", "7/1 ", "5/1 "), frames);
    // The 38-byte key frame (a 6-byte header plus 32 key bytes) goes out as 20 then 18 bytes; each
    // 6-byte frame fits in a single chunk.
    assertEquals(List.of(20, 18, 6, 6), chunks);
  }

  @Test
  public void aFrameSplitOverNotificationsIsJoinedBeforeItIsDecoded() throws Exception {
    StringBuilder values = new StringBuilder();
    // Forty values, 60 to 99, joined by commas, so the reply frame is longer than one
    // notification.
    for (int i = 0; i < 40; i++) values.append(i == 0 ? "" : ",").append(60 + i);
    connect("{\"name\":\"R10\",\"history\":{\"heartRate\":{\"today\":[" + values + "],\"interval\":30}}}");
    HostPromise p = host.line("CRPNativeModule.fetchTimingHeartRateHistory \"today\"");
    host.line("wait 1000");
    // The decoded list must equal the input exactly, and that only holds if every chunk was joined
    // before decoding.
    assertEquals("[" + values + "]", Json.write(((ReadableMap) p.value).getArray("values")));
  }
}
