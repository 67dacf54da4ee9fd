// Stand-in for React Native's bridge (not obtainable here): the answer a JS call waits for.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
