package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import ce.com.cenewbluesdk.entity.k6.k6_GSENSOR_DATA;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: the proxy hands messages to an android.os.Handler.
@RunWith(RobolectricTestRunner.class)
public class ProcessDataTypeTest {
  private final List<String> messages = new ArrayList<>();
  private final CEDevK6Proxy proxy = new CEDevK6Proxy(new Handler(Looper.getMainLooper(), m -> messages.add(m.obj + " " + m.arg1)));

  private static byte[] b(int... v) {
    byte[] out = new byte[v.length];
    for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
    return out;
  }

  private static String xyz(List<k6_GSENSOR_DATA> samples) {
    StringBuilder sb = new StringBuilder();
    for (k6_GSENSOR_DATA s : samples) sb.append('(').append(s.getX()).append(',').append(s.getY()).append(',').append(s.getZ()).append(')');
    return sb.toString();
  }

  @Test
  public void heartPpgGivesOneLittleEndianIntPerFourBytes() {
    ProcessDATA_TYPE_HEART_PPG ppg = new ProcessDATA_TYPE_HEART_PPG(proxy);
    // A trailing byte that does not complete a value is left out.
    assertEquals(Arrays.asList(513, -1), ppg.realProcess(b(0x01, 0x02, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0x10)));
    assertEquals(Arrays.asList(), ppg.realProcess(new byte[0]));
  }

  @Test
  public void gsensorGivesSignedAxesForTheCountedSamples() {
    ProcessDATA_TYPE_GSENSOR_RAW g = new ProcessDATA_TYPE_GSENSOR_RAW(proxy);
    byte[] two = b(0, 0, 2, 0, 0x01, 0, 0x02, 0, 0xFD, 0xFF, 0x10, 0x27, 0, 0, 0xF0, 0xD8);
    assertEquals("(1,2,-3)(10000,0,-10000)", xyz(g.realProcess(two)));
    // A count of 3 with room for two: the sample cut short is dropped.
    two[2] = 3;
    assertEquals(2, g.realProcess(two).size());
    // The count is a signed byte: 0x80 counts nothing; so does input too short to hold it.
    two[2] = (byte) 0x80;
    assertTrue(g.realProcess(two).isEmpty());
    assertTrue(g.realProcess(b(0, 0)).isEmpty());
  }

  @Test
  public void sendMsgHandsTheDataTypeToTheProxy() {
    new ProcessDATA_TYPE_HEART_PPG(proxy).sendMsg(null);
    new ProcessDATA_TYPE_GSENSOR_RAW(proxy).sendMsg(null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("RCVD_DATA_TYPE_HEART_PPG 0", "RCVD_DATA_TYPE_GSENSOR_RAW 0"), messages);
  }
}
