/*
 * Wraps a Context to build and post silent player notifications on one shared channel. On Android
 * O and later the constructor registers the "default" channel, so a helper should be constructed
 * before builders from getPlayerNotification are posted through notify. The constructor and notify
 * share one lazily fetched NotificationManager.
 */
package lv.lmt.pasakas.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper extends ContextWrapper {
    public static final String DEFAULT_CHANNEL = "default";

    private NotificationManager manager;


    public NotificationHelper(Context context) {
        super(context);

        // Notification channels exist only from Android O, so older versions register nothing and
        // ignore the builder's channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // Create default channel for notifications
        NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        // A null channel sound, together with setSound(null) and setDefaults(0) on the builder,
        // keeps player notifications silent.
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel);
    }

    public NotificationCompat.Builder getPlayerNotification(String title, String body, PendingIntent playPauseIntent) {
        // Returns the unbuilt builder so callers can add icons or actions before handing it to
        // notify.
        return new NotificationCompat.Builder(getApplicationContext(), DEFAULT_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(playPauseIntent)
                .setSound(null)
                .setDefaults(0);
    }

    public void notify(int id, NotificationCompat.Builder notification) {
        // Posting again with the same id replaces the earlier notification.
        getManager().notify(id, notification.build());
    }


    //gets the notification manager
    private NotificationManager getManager() {
        // Fetched on first use and cached for later calls.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return manager;
    }
}
