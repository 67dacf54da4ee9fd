/*
 * Lets JavaScript ask for and give up media audio focus, and reports focus changes as
 * SleepMediaFocusChanged events. acquire and releaseFocus post their work to a main-looper
 * handler, which on API 26 and later also delivers the focus listener. wantFocus tracks what
 * JavaScript asked for, focusRegistered whether a request is live with the system, and
 * focusAcquired whether focus is held. Only requestGainLocked and abandonLocked change
 * focusRegistered.
 */
package com.ralrivia.sleep.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class SleepAudioFocusModule extends ReactContextBaseJavaModule {
  private static final String TAG = "SleepAudioFocus";
  private static final String MODULE_NAME = "SleepAudioFocus";

  private final ReactApplicationContext reactContext;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private AudioManager audioManager;
  private AudioFocusRequest focusRequest;

  /**
   * True between acquire and either releaseFocus or a permanent loss; while it is false the
   * listener ignores every callback.
   */
  private boolean wantFocus;
  private boolean focusAcquired;
  /**
   * Stays true across transient losses and pending delayed grants, which blocks a second system
   * request until abandonLocked clears it.
   */
  private boolean focusRegistered;

  private final AudioManager.OnAudioFocusChangeListener focusListener =
      focusChange -> {
        if (!wantFocus) return;
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
          focusAcquired = true;
          emitFocus("gain");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
          // Transient and duck losses keep the registration, so the system can later send
          // AUDIOFOCUS_GAIN back through this listener.
          focusAcquired = false;
          String type =
              focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ? "transient_loss" : "duck";
          emitFocus(type);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
          // A permanent loss clears wantFocus before abandoning, so JavaScript must call acquire
          // again to get focus back.
          wantFocus = false;
          abandonLocked();
          emitFocus("loss");
        }
      };

  public SleepAudioFocusModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void acquire(Promise promise) {
    mainHandler.post(
        () -> {
          wantFocus = true;
          boolean ok = requestGainLocked();
          // Resolves false for a denied request and also for a delayed one, whose grant arrives
          // later as a gain event.
          promise.resolve(ok);
        });
  }

  @ReactMethod
  public void releaseFocus() {
    mainHandler.post(
        () -> {
          wantFocus = false;
          abandonLocked();
        });
  }

  private void emitFocus(String type) {
    // Events are dropped, not queued, when no React instance is active.
    if (reactContext.hasActiveReactInstance()) {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("SleepMediaFocusChanged", type);
    }
  }

  @Override
  public void invalidate() {
    // The abandon is only posted here, so it runs when the main looper reaches the queued task,
    // not inside this call.
    releaseFocus();
    super.invalidate();
  }

  private boolean requestGainLocked() {
    AudioManager am = audioManager();
    if (am == null) {
      Log.e(TAG, "AudioManager unavailable");
      return false;
    }
    // Already holding focus returns true without a new request. A live registration without focus,
    // for example after a transient loss, returns false and waits for the gain callback.
    if (focusAcquired) return true;
    if (focusRegistered) return false;

    int result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (focusRequest == null) {
        focusRequest =
            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusListener, mainHandler)
                .build();
      }
      result = am.requestAudioFocus(focusRequest);
    } else {
      result =
          am.requestAudioFocus(
              focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    // GRANTED sets both flags to true. DELAYED sets acquired false and registered true. Any other
    // result leaves both false and logs the denial.
    focusAcquired = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    focusRegistered =
        focusAcquired || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
    // A delayed request stays registered, so the later grant still arrives as a gain.
    if (!focusRegistered) {
      abandonLocked();
    }
    if (!focusAcquired) {
      Log.e(TAG, "AUDIOFOCUS_GAIN denied: " + result);
    }
    return focusAcquired;
  }

  private void abandonLocked() {
    AudioManager am = audioManager();
    if (am == null || !focusRegistered) {
      focusAcquired = false;
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
      am.abandonAudioFocusRequest(focusRequest);
    } else {
      am.abandonAudioFocus(focusListener);
    }
    focusAcquired = false;
    focusRegistered = false;
  }

  private AudioManager audioManager() {
    if (audioManager == null) {
      audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }
    return audioManager;
  }
}
