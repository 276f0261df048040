/*
 * Tests LocalNotificationPlugin. ScheduleNotification sets one wake-up alarm per id, and firing
 * that alarm posts the notification under the same id, with ticker, title and text, opening
 * PluginActivity. ClearNotification cancels pending alarms only, while CancelNotification also
 * removes notifications already shown.
 */
package jp.co.belmerel.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.belmerel.UGC.PluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    private final LocalNotificationPlugin plugin = new LocalNotificationPlugin();
    private PluginActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(PluginActivity.class);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void theAlarmPostsTheNotificationThatOpensTheActivity() {
        plugin.ScheduleNotification(7, "ticker", "title", "text", 2000000000L);
        plugin.ScheduleNotification(7, "Stamina full", "UGC", "Your stamina is full.", 2000000600L);
        // Scheduling id 7 twice leaves one alarm, the later one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The time is given in seconds: 2000000600 s times 1000 is the 2000000600000 ms trigger
        // time.
        assertEquals(2000000600000L, alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        // fireAlarm sends the alarm's PendingIntent; idling the main looper runs what it started,
        // so the notification is posted.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shown.getNotification(7);
        assertEquals("Stamina full", notification.tickerText.toString());
        assertEquals("UGC", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your stamina is full.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()), notification.icon);
        assertEquals(PluginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clearCancelsTheAlarmsAndCancelAlsoRemovesShownNotifications() {
        plugin.ScheduleNotification(1, "a", "a", "a", 2000000000L);
        plugin.ScheduleNotification(2, "b", "b", "b", 2000000100L);
        // The earlier alarm, id 1, is fired, so one notification is shown before the clear.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        plugin.ClearNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Clear left no alarm, yet it kept the shown notification.
        assertEquals(1, shown.size());

        plugin.ScheduleNotification(3, "c", "c", "c", 2000000200L);
        plugin.CancelNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Cancel removed the new alarm and the shown notification as well.
        assertEquals(0, shown.size());
    }
}
