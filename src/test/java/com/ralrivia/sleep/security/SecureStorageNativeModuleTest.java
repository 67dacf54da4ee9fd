package com.ralrivia.sleep.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HostPromise;
import standin.HostSession;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageNativeModuleTest {
  private final HostSession host = new HostSession(new PrintStream(OutputStream.nullOutputStream()));

  private SharedPreferences prefs() {
    return host.app.getSharedPreferences("ralrivia_secure_store_v1", Context.MODE_PRIVATE);
  }

  @Test
  public void setStoresEncryptedGetReadsBackRemoveDeletes() throws Exception {
    assertEquals(true, host.line("XmSecureStorage.set \"token\" \"abc123\"").value);
    String stored = prefs().getString("token", null);
    assertNotEquals("abc123", stored);
    assertEquals(12 + 6 + 16, Base64.decode(stored, Base64.NO_WRAP).length);
    assertEquals("abc123", host.line("XmSecureStorage.get \"token\"").value);
    assertEquals(true, host.line("XmSecureStorage.remove \"token\"").value);
    HostPromise gone = host.line("XmSecureStorage.get \"token\"");
    assertEquals(true, gone.settled());
    assertNull(gone.value);
  }

  @Test
  public void damagedValueRejectsReadFailed() throws Exception {
    host.line("XmSecureStorage.set \"token\" \"abc123\"");
    byte[] raw = Base64.decode(prefs().getString("token", null), Base64.NO_WRAP);
    raw[raw.length - 1] ^= 1;
    prefs().edit().putString("token", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
    assertEquals("SECURE_STORAGE_READ_FAILED", host.line("XmSecureStorage.get \"token\"").code);

    prefs().edit().putString("short", "AAAA").commit();
    HostPromise tooShort = host.line("XmSecureStorage.get \"short\"");
    assertEquals("SECURE_STORAGE_READ_FAILED", tooShort.code);
    assertEquals("secure_value_invalid", tooShort.message);
  }
}
