/*
 * Holds an ongoing, low-priority notification while the app keeps a BLE link to the radar, so the
 * process stays a foreground service. The static start and stop helpers both deliver an intent to
 * onStartCommand. The stop action ends the service. Every other intent ensures the channel and
 * calls startForeground with a notification that shows the tail of the MAC.
 */
package com.ralrivia.sleep.radar;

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
 * 最小前台服务：只为锁屏/后台保活时维持 BLE 连接显示 ongoing 通知。
 * 不写库、不上传、不做任何业务。
 */
public class RadarBleForegroundService extends Service {
  public static final String ACTION_START = "com.ralrivia.sleep.radar.START_FG";
  public static final String ACTION_STOP = "com.ralrivia.sleep.radar.STOP_FG";
  public static final String EXTRA_MAC = "mac";

  private static final String CHANNEL_ID = "radar_ble_connected";
  /**
   * A constant ID lets repeated starts update one notification. It is distinct from the pillow
   * service's ID, so both can be visible at once.
   */
  private static final int NOTIFICATION_ID = 0x52414441; // "RADA"

  /**
   * On API 26 and later, startForegroundService obliges the service to call startForeground soon,
   * which onStartCommand does for any non-stop intent. An empty MAC is not attached.
   */
  public static void start(Context context, @Nullable String mac) {
    Intent intent = new Intent(context, RadarBleForegroundService.class);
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
   * The stop request goes through startService, so the service itself removes the notification
   * before stopping.
   */
  public static void stop(Context context) {
    Intent intent = new Intent(context, RadarBleForegroundService.class);
    intent.setAction(ACTION_STOP);
    context.startService(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only ACTION_STOP ends the service; START_NOT_STICKY stops the system from bringing it back.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A null intent, as after a sticky restart, yields a null MAC and the text without a device
    // suffix.
    String mac = intent != null ? intent.getStringExtra(EXTRA_MAC) : null;
    ensureChannel();
    startForeground(NOTIFICATION_ID, buildNotification(mac));
    return START_STICKY;
  }

  private void ensureChannel() {
    // Below API 26 there are no channels. Creating the same channel ID again on each start is
    // harmless.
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
            "小眠生物雷达连接",
            NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("保持生物雷达蓝牙连接，便于整夜本地监测");
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification(@Nullable String mac) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 1 stops this PendingIntent from overwriting the pillow service's, which targets
    // the same activity with code 0.
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            this,
            1,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // Example: "11:22:33:44:55:66" turns into "112233445566" and is cut to "5566"; anything of
    // four characters or fewer stays whole.
    String shortMac = TextUtils.isEmpty(mac) ? "" : mac.replace(":", "").toUpperCase();
    if (shortMac.length() > 4) {
      shortMac = shortMac.substring(shortMac.length() - 4);
    }
    String body =
        TextUtils.isEmpty(shortMac)
            ? "蓝牙连接保持中 · 请将手机放在床边"
            : "已连接 ···" + shortMac + " · 请将手机放在床边";

    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("小眠生物雷达监测中")
        .setContentText(body)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  /**
   * No binding is offered; the service is only started.
   */
  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
