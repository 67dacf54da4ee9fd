/*
 * Keeps an ongoing, low-priority notification up while the app holds a BLE link to the pillow, so
 * the process runs as a foreground service. The static start and stop helpers both route an intent
 * into onStartCommand. A stop action tears the service down. Any other intent creates the channel
 * and promotes the service with a notification built from the device MAC.
 */
package com.ralrivia.sleep.pillow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralrivia.sleep.MainActivity;
import com.ralrivia.sleep.R;

/**
 * 小眠止鼾枕 BLE 连接的前台服务，锁屏/后台时显示常驻通知。
 * 不写库、不上传，仅维持连接状态栏通知。
 */
public class PillowBleForegroundService extends Service {
  public static final String ACTION_START = "com.ralrivia.sleep.pillow.START_FG";
  public static final String ACTION_STOP = "com.ralrivia.sleep.pillow.STOP_FG";
  public static final String EXTRA_MAC = "mac";

  private static final String CHANNEL_ID = "pillow_ble_connected";
  /**
   * A fixed ID means each later start replaces the same notification instead of adding another. It
   * differs from the radar service's ID, so both can show together.
   */
  private static final int NOTIFICATION_ID = 0x50694C4C; // "PiLL"

  /**
   * From API 26, startForegroundService requires startForeground to follow promptly, and
   * onStartCommand does so for every non-stop intent. A null or empty MAC leaves the extra out.
   */
  public static void start(Context context, @Nullable String mac) {
    Intent intent = new Intent(context, PillowBleForegroundService.class);
    intent.setAction(ACTION_START);
    if (!TextUtils.isEmpty(mac)) {
      intent.putExtra(EXTRA_MAC, mac);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * Sends ACTION_STOP through startService rather than calling stopService, so the service drops
   * its own notification in onStartCommand.
   */
  public static void stop(Context context) {
    Intent intent = new Intent(context, PillowBleForegroundService.class);
    intent.setAction(ACTION_STOP);
    context.startService(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Returning START_NOT_STICKY keeps the system from recreating the service after it stops
    // itself.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // After a START_STICKY restart the intent can be null, which gives a null MAC and the generic
    // text.
    String mac = intent != null ? intent.getStringExtra(EXTRA_MAC) : null;
    ensureChannel();
    startForeground(NOTIFICATION_ID, buildNotification(mac));
    return START_STICKY;
  }

  private void ensureChannel() {
    // Channels exist only from API 26. Re-creating one with the same ID on later starts does not
    // add a duplicate.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_ID,
            "小眠止鼾枕连接",
            NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("保持小眠止鼾枕蓝牙连接，便于止鼾与监测");
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification(@Nullable String mac) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 keeps this PendingIntent separate from the radar service's, which uses 1 for
    // the same activity.
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" and then "EEFF"; a value of four
    // characters or fewer is shown whole.
    String shortMac = TextUtils.isEmpty(mac) ? "" : mac.replace(":", "").toUpperCase();
    if (shortMac.length() > 4) {
      shortMac = shortMac.substring(shortMac.length() - 4);
    }
    String body =
        TextUtils.isEmpty(shortMac)
            ? "蓝牙连接保持中 · 返回 App 查看实时数据"
            : "已连接 ···" + shortMac + " · 返回 App 查看实时数据";

    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("小眠止鼾枕监测中")
        .setContentText(body)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  /**
   * Start-only service; binding is not supported.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
