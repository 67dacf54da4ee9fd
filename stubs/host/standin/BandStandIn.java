// Stand-in for the user's wristbands (part of the host): places bands with their readings (see
// standin.band.Band for the keys), changes them, drops their link and shows what they hold. The
// wristband SDK's replacement (com.yucheng.ycbtsdk) finds and links the bands placed here.
//   device band AA:BB:CC:DD:EE:11 {"name":"W1","battery":80,"steps":5234,"sleep":[…]}  (again: new readings)
//   band AA:BB:CC:DD:EE:11 set {"heartRate":75,"worn":false}   (each key given replaces its value)
//   band AA:BB:CC:DD:EE:11 drop                                (the band drops the link)
//   band AA:BB:CC:DD:EE:11 show                                (prints its link, settings and readings)
package standin;

import java.util.Locale;
import org.json.JSONObject;
import standin.band.Band;

final class BandStandIn implements StandIn {
  @Override
  public void line(HostSession host, String[] w) throws Exception {
    String key = w[1].toUpperCase(Locale.US);
    Band band = Band.PLACED.get(key);
    if (w.length == 3 && w[2].startsWith("{")) {
      if (band != null) band.replace(new JSONObject(w[2]));
      else Band.PLACED.put(key, new Band(w[1], new JSONObject(w[2])));
      return;
    }
    if (band == null) throw new IllegalArgumentException("no band " + w[1]);
    switch (w.length > 2 ? w[2] : "") {
      case "set":
        band.set(new JSONObject(w[3]));
        return;
      case "drop":
        band.drop();
        return;
      case "show":
        host.print("band " + band);
        return;
      default:
        throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
    }
  }
}
