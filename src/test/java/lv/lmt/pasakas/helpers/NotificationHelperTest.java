/*
 * Checks under Robolectric that a player notification built by NotificationHelper and posted with
 * id 7 carries the given title, text and content intent on the DEFAULT_CHANNEL channel. It also
 * checks that this channel is silent, has a green light and is public on the lock screen.
 */
package lv.lmt.pasakas.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void postsSilentPlayerNotificationOnDefaultChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // On Android 12 and later, a PendingIntent made without FLAG_IMMUTABLE or FLAG_MUTABLE
        // throws IllegalArgumentException.
        PendingIntent playPause = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        NotificationHelper helper = new NotificationHelper(app);
        helper.notify(7, helper.getPlayerNotification("Tale", "Chapter one", playPause));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // getNotificationChannel gives null for a channel never created, so the next line would
        // fail with NullPointerException, not an assertion.
        NotificationChannel channel = manager.getNotificationChannel(NotificationHelper.DEFAULT_CHANNEL);
        assertNull(channel.getSound());
        assertEquals(Color.GREEN, channel.getLightColor());
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
        // Robolectric's shadow keeps posted notifications by id, and 7 must match the id given to
        // notify above.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Tale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter one", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(playPause, notification.contentIntent);
        assertEquals(NotificationHelper.DEFAULT_CHANNEL, notification.getChannelId());
    }
}
