// Stand-in for the phone's radios and other apps (part of the host): the Wi-Fi networks around, Wi-Fi
// on or off and the connected network, Bluetooth on or off, what the Bluetooth radio hears (the stand-in
// devices' adverts), and audio focus taken by another app.
//   wifi on | wifi off | wifi clear
//   wifi network "Home" -48 2437 "[WPA2-PSK-CCMP][ESS]"     (ssid, rssi dBm, frequency MHz, capabilities)
//   wifi connected "Home" | wifi connected none
//   focus next granted|denied|delayed                     (the answer to each request from now on)
//   focus gain|loss|transient_loss|duck                   (another app changes the focus)
//   bluetooth on | bluetooth off
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;

final class Phone implements StandIn {
  private final List<ScanResult> networks = new ArrayList<>();

  @Override
  public void line(HostSession host, String[] w) throws Exception {
    Context app = host.app;
    switch (w[0] + " " + w[1]) {
      case "wifi on":
      case "wifi off":
        wifi(app).setWifiEnabled(w[1].equals("on"));
        return;
      case "wifi clear":
        networks.clear();
        shadowOf(wifi(app)).setScanResults(new ArrayList<>(networks));
        return;
      case "wifi network":
        ScanResult r = new ScanResult();
        r.SSID = HostSession.text(w[2]);
        r.BSSID = String.format("02:00:00:00:00:%02x", networks.size() + 1);
        r.level = Integer.parseInt(w[3]);
        r.frequency = Integer.parseInt(w[4]);
        r.capabilities = w.length > 5 ? HostSession.text(w[5]) : "[ESS]";
        networks.add(r);
        shadowOf(wifi(app)).setScanResults(new ArrayList<>(networks));
        return;
      case "wifi connected":
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (!w[2].equals("none")) shadowOf(info).setSSID(HostSession.text(w[2]));
        shadowOf(wifi(app)).setConnectionInfo(info);
        return;
      case "bluetooth on":
      case "bluetooth off":
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(w[1].equals("on"));
        return;
      default:
    }
    ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    if (w[0].equals("focus") && w[1].equals("next")) {
      int answer = w[2].equals("denied") ? AudioManager.AUDIOFOCUS_REQUEST_FAILED
          : w[2].equals("delayed") ? AudioManager.AUDIOFOCUS_REQUEST_DELAYED : AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      audio.setNextFocusRequestResponse(answer);
      return;
    }
    if (w[0].equals("focus")) {
      int change;
      switch (w[1]) {
        case "gain": change = AudioManager.AUDIOFOCUS_GAIN; break;
        case "loss": change = AudioManager.AUDIOFOCUS_LOSS; break;
        case "transient_loss": change = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT; break;
        case "duck": change = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK; break;
        default: throw new IllegalArgumentException("focus " + w[1]);
      }
      ShadowAudioManager.AudioFocusRequest last = audio.getLastAudioFocusRequest();
      if (last == null) throw new IllegalStateException("nobody asked for audio focus");
      last.listener.onAudioFocusChange(change);
      return;
    }
    throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
  }

  /**
   * Puts a BLE device on the air: its name, what answers the app's connectGatt, and its advert, which
   * scans hear from now on (a scan already running hears it at once).
   */
  static BluetoothDevice advertise(HostSession host, String mac, JSONObject readings, byte[] advert,
      ShadowBluetoothDevice.BluetoothGattConnectionInterceptor connect) {
    BluetoothAdapter adapter = ((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(mac);
    shadowOf(device).setName(readings.optString("name", null));
    shadowOf(device).setGattConnectionInterceptor(connect);
    android.bluetooth.le.ScanResult ad = new android.bluetooth.le.ScanResult(device, ScanRecord.parseFromBytes(advert), readings.optInt("rssi", -60),
        SystemClock.elapsedRealtimeNanos());
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    shadowOf(scanner).addScanResult(ad);
    for (ScanCallback cb : shadowOf(scanner).getScanCallbacks().toArray(new ScanCallback[0])) {
      cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
    }
    return device;
  }

  private static WifiManager wifi(Context app) {
    return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
  }
}
