// Stand-in for React Native's bridge (not obtainable here): the context the modules run in. The host
// sets the current activity and the emitter that takes the modules' events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
  private volatile Activity currentActivity;
  private volatile JavaScriptModule eventEmitter;
  private volatile boolean active = true;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(eventEmitter);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Host side: the activity in front, the events' receiver, and whether the instance is running. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void setEventEmitter(JavaScriptModule emitter) {
    eventEmitter = emitter;
  }

  public void destroy() {
    active = false;
  }
}
