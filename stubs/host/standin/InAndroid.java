// Part of the host (stand-in for the device's Android runtime): runs a plain program's main inside
// Robolectric's Android, for code that needs it (android.util.Log has no body on a plain JVM).
// Arguments: the main class, then its own arguments; standard input is the program's.
package standin;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAndroid {
  private static final String ARGS = "standin.InAndroid.args";

  public static void main(String[] args) {
    // The test runs in Robolectric's own class loader, so the arguments go through a JVM-wide table.
    System.getProperties().put(ARGS, args);
    Result r = new JUnitCore().run(InAndroid.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.out.flush();
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String[] args = (String[]) System.getProperties().get(ARGS);
    Method main = Class.forName(args[0]).getMethod("main", String[].class);
    main.setAccessible(true);
    main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
  }
}
