/*
 * Stores string values for the React Native JavaScript side in app-private SharedPreferences,
 * encrypting each one with AES-GCM under a single AES key held in the Android Keystore. set
 * encrypts the value, puts the cipher's IV in front of the ciphertext, Base64-encodes the bytes
 * and stores them under the caller's key; get reverses those steps, and remove deletes the entry
 * without touching the key. Each read or write looks up the keystore key, creating it if absent,
 * so no setup call is needed before first use. Every outcome is reported through the promise, with
 * a separate error code for each operation.
 */
package com.ralrivia.sleep.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStorageNativeModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "XmSecureStorage";
  /**
   * Changing the preferences file name or the key alias orphans stored values: old entries would
   * be looked up in the wrong file, or would fail GCM authentication under a newly generated key.
   */
  private static final String PREFS_NAME = "ralrivia_secure_store_v1";
  private static final String KEY_ALIAS = "ralrivia.health.local.v1";
  private static final int GCM_TAG_BITS = 128;

  public SecureStorageNativeModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Returns the keystore key and generates it on first use without a user-authentication
   * requirement, so reads need no unlock prompt. An entry under the alias that is not a secret key
   * throws, and callers turn that into a rejected promise.
   */
  private SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (!ks.containsAlias(KEY_ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setUserAuthenticationRequired(false)
        .build());
      return generator.generateKey();
    }
    KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
    if (!(entry instanceof KeyStore.SecretKeyEntry)) {
      throw new IllegalStateException("secure_key_unavailable");
    }
    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
  }

  private SharedPreferences prefs() {
    return getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  @ReactMethod
  public void get(String storageKey, Promise promise) {
    try {
      String wrapped = prefs().getString(storageKey, null);
      // A missing entry resolves to null rather than rejecting, so JavaScript can tell "absent"
      // apart from "failed".
      if (wrapped == null) {
        promise.resolve(null);
        return;
      }
      byte[] payload = Base64.decode(wrapped, Base64.NO_WRAP);
      // Stored layout: 12-byte IV followed by the GCM ciphertext.
      if (payload.length <= 12) {
        // A payload no longer than the IV has no ciphertext left to decrypt.
        throw new IllegalStateException("secure_value_invalid");
      }
      byte[] iv = Arrays.copyOfRange(payload, 0, 12);
      byte[] encrypted = Arrays.copyOfRange(payload, 12, payload.length);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(GCM_TAG_BITS, iv));
      // doFinal checks the 128-bit tag and throws when the data or key does not match, for example
      // after the key was regenerated, which ends in the read-failed rejection.
      byte[] plain = cipher.doFinal(encrypted);
      promise.resolve(new String(plain, StandardCharsets.UTF_8));
    } catch (Exception error) {
      promise.reject("SECURE_STORAGE_READ_FAILED", error.getMessage(), error);
    }
  }

  @ReactMethod
  public void set(String storageKey, String value, Promise promise) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the provider creates a fresh one for every write; get assumes it is 12
      // bytes long when splitting the payload.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] iv = cipher.getIV();
      // A null value throws here and is reported as a write failure.
      byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      byte[] payload = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, payload, 0, iv.length);
      System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
      // apply() persists asynchronously, so the promise resolves before the value is guaranteed to
      // be on disk.
      prefs().edit().putString(storageKey, Base64.encodeToString(payload, Base64.NO_WRAP)).apply();
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("SECURE_STORAGE_WRITE_FAILED", error.getMessage(), error);
    }
  }

  @ReactMethod
  public void remove(String storageKey, Promise promise) {
    try {
      prefs().edit().remove(storageKey).apply();
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject("SECURE_STORAGE_REMOVE_FAILED", error.getMessage(), error);
    }
  }
}
