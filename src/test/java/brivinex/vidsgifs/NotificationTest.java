/*
 * Checks the daily notification path against ApiServer. Firing the app's alarm schedules job 124,
 * whose service posts one notification for the catalog item and then finishes. A second run of the
 * job posts nothing more, and the job posts nothing when the preference is off. A boot broadcast
 * arms the alarm and schedules the job again. The older IntentService posts the same notification,
 * but its tap opens the mp4 instead of the gif. posted() and jobs() query the system services
 * afresh on each call, so every check sees the current state.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import brivinex.vidsgifs.service.PushNotificationService;
import brivinex.vidsgifs.service.PushNotificationServiceOreo;

public class NotificationTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns every notification the shadow NotificationManager holds, so its size counts all
     * posts made so far in the test.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private JobScheduler jobs() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Posts one "Gif of the Day" with the newest item's title, its poster and a tap that opens it.
     */
    private void assertGifOfTheDay(String type, String url) {
        // Waits until exactly one notification is present before calling get(0), which would throw
        // on an empty list.
        waitFor(() -> posted().size() == 1);
        Notification notification = posted().get(0);
        assertEquals("Gif of the Day", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cat chases a laser dot", notification.extras.getString(Notification.EXTRA_TEXT));
        // 160 is the width of the images ApiServer.media draws, so the big picture came from the
        // server's media.
        assertEquals(160, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // getSavedIntent reads the intent inside the PendingIntent, so the tap's type and data can
        // be checked without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(type, open.getType());
        assertEquals(Uri.parse(server.url() + url), open.getData());
    }

    @Test
    public void theAlarmSchedulesJob124WhichPostsTheGifOfTheDayOnceADay() throws Exception {
        launch("Video");
        // Sends the pending alarm's intent directly. getNextScheduledAlarm would be null, and
        // .operation would throw, unless launching the app armed an alarm.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        waitFor(() -> jobs().getPendingJob(124) != null);

        PushNotificationServiceOreo job = Robolectric.setupService(PushNotificationServiceOreo.class);
        // true tells the scheduler that work goes on after onStartJob returns, which is why the
        // notification is waited for afterwards.
        assertTrue(job.onStartJob(null));
        assertGifOfTheDay("image/gif", "/media/cat-laser-chase.gif");
        assertTrue(shadowOf(job).getIsJobFinished());

        // A new service instance returns false and the count stays at 1, so the record that
        // today's post was made lives outside the service object.
        assertFalse(Robolectric.setupService(PushNotificationServiceOreo.class).onStartJob(null));
        assertEquals(1, posted().size());
    }

    @Test
    public void noNotificationWhenTheyAreTurnedOff() {
        // With this preference false, the job declines to run and posts nothing.
        setPreference("notifications_new_message", false);
        assertFalse(Robolectric.setupService(PushNotificationServiceOreo.class).onStartJob(null));
        assertEquals(0, posted().size());
    }

    @Test
    public void afterBootTheAlarmIsArmedAgainAndTheJobScheduled() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> jobs().getPendingJob(124) != null);
        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void theServiceBelowLollipopPostsTheSameNotification() {
        // handleIntent runs the IntentService's work synchronously on the test thread.
        Robolectric.buildIntentService(PushNotificationService.class).create().handleIntent();
        assertGifOfTheDay("video/*", "/media/cat-laser-chase.mp4");
    }
}
