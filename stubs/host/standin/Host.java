// The host (stand-in for React Native's runtime, which can't be had here): the program that starts the
// app. It runs inside Robolectric's Android and reads lines from standard input until it ends; see
// HostSession and the README for the lines it takes.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Host {
  public static void main(String[] args) {
    Result r = new JUnitCore().run(Host.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.out.flush();
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    HostSession host = new HostSession(System.out);
    host.print("ready");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      try {
        host.line(line);
      } catch (Exception e) {
        host.print("error " + e);
      }
    }
  }
}
