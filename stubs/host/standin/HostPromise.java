// Part of the host (stand-in for React Native's runtime): the promise a JS call gets. It settles once,
// as React Native's does (a second resolve or reject is ignored), and prints its answer.
package standin;

import com.facebook.react.bridge.Promise;
import java.util.function.Consumer;

public final class HostPromise implements Promise {
  private final String call;
  private final Consumer<String> out;
  private volatile boolean settled;
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  HostPromise(String call, Consumer<String> out) {
    this.call = call;
    this.out = out;
  }

  public boolean settled() {
    return settled;
  }

  @Override
  public synchronized void resolve(Object v) {
    if (settled) return;
    value = v;
    settled = true;
    out.accept(call + " -> resolve " + Json.write(v));
  }

  @Override
  public void reject(String c, String m) {
    reject(c, m, null);
  }

  @Override
  public synchronized void reject(String c, String m, Throwable t) {
    if (settled) return;
    code = c;
    message = m;
    settled = true;
    out.accept(call + " -> reject " + c + " " + m);
  }

  @Override
  public String toString() {
    return !settled ? "pending" : code != null ? "reject " + code + " " + message : "resolve " + Json.write(value);
  }
}
