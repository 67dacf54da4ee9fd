// Stand-in for React Native's bridge (not obtainable here): a JavaScript-side module native code calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {}
