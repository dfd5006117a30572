/*
 * Builds and posts a notification from string extras of the broadcast. package_name picks the
 * launch intent that a tap opens, icon is a drawable resource id, app_name becomes the title, msg
 * the text, and id the notification id. Auto-cancel removes the notification once it is tapped.
 */
package com.alsalin.games.worldship;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the TUISONG broadcast that Worldship.send schedules and shows its notification under
 * the id that Worldship.cancel removes. A tap opens the app.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getLaunchIntentForPackage returns null for a package that has no launcher activity.
        Intent open = context.getPackageManager()
                .getLaunchIntentForPackage(intent.getStringExtra("package_name"));
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(Integer.parseInt(intent.getStringExtra("icon")))
                .setContentTitle(intent.getStringExtra("app_name"))
                .setContentText(intent.getStringExtra("msg"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, 0))
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both icon and id must be decimal strings: Integer.parseInt throws on a missing or
        // non-numeric extra, and nothing here catches it.
        nm.notify(Integer.parseInt(intent.getStringExtra("id")), notification);
    }
}
