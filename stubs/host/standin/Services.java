// Part of the host: stands in for Android's part in starting services, which Robolectric leaves out
// (it only records startService / startForegroundService). As Android would, it creates a service on
// its first intent, hands each intent to onStartCommand and destroys the service once it stops
// itself; it prints each notification that appears or goes, and lists the posted ones for the line:
//   notifications
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

final class Services implements StandIn {
  private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
  private final Map<Integer, String> shown = new LinkedHashMap<>();
  private int startId;

  /** Starts the services asked for since the last call, then prints the notifications that came or went. */
  void run(HostSession host) {
    for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
      String name = i.getComponent().getClassName();
      ServiceController<? extends Service> c = running.get(name);
      if (c == null) {
        c = Robolectric.buildService(serviceClass(name), i).create();
        running.put(name, c);
      }
      c.withIntent(i).startCommand(0, ++startId);
      if (shadowOf(c.get()).isStoppedBySelf()) running.remove(name).destroy();
    }
    Map<Integer, String> now = posted(host);
    for (Map.Entry<Integer, String> e : now.entrySet()) {
      if (!e.getValue().equals(shown.get(e.getKey()))) host.print("notification posted " + e.getValue());
    }
    for (Integer id : shown.keySet()) {
      if (!now.containsKey(id)) host.print("notification removed " + String.format("0x%08X", id));
    }
    shown.clear();
    shown.putAll(now);
  }

  private static Class<? extends Service> serviceClass(String name) {
    try {
      return Class.forName(name).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("no service " + name, e);
    }
  }

  @Override
  public void line(HostSession host, String[] w) {
    Map<Integer, String> now = posted(host);
    if (now.isEmpty()) host.print("notifications none");
    for (String n : now.values()) host.print("notification " + n);
  }

  /** The posted notifications: id, title, text, icon, tap target. */
  private static Map<Integer, String> posted(HostSession host) {
    Map<Integer, String> out = new LinkedHashMap<>();
    NotificationManager nm = host.app.getSystemService(NotificationManager.class);
    for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
      Notification n = s.getNotification();
      int icon = n.getSmallIcon() != null ? n.getSmallIcon().getResId() : 0;
      String iconName;
      try {
        iconName = host.app.getResources().getResourceName(icon);
      } catch (RuntimeException e) {
        iconName = String.format("0x%08X", icon);
      }
      PendingIntent tap = n.contentIntent;
      Intent target = tap != null ? shadowOf(tap).getSavedIntent() : null;
      out.put(s.getId(), String.format("0x%08X", s.getId())
          + " channel=" + n.getChannelId()
          + " title=\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\""
          + " text=\"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\""
          + " icon=" + iconName
          + " ongoing=" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
          + " tap=" + (target == null || target.getComponent() == null ? "none"
              : target.getComponent().getClassName() + (shadowOf(tap).isActivity() ? " (activity)" : "")));
    }
    return out;
  }
}
