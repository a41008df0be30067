/*
 * Checks the daily reminder that is set when the Application is created: one repeating RTC_WAKEUP
 * alarm at a one-day interval, aimed at ReminderReceiver, that first fires at the next 17:00 local
 * time. Firing its PendingIntent twice must leave exactly one notification, id 12, on
 * app_channel_id. The second test shifts the default time zone so that local time reads 20:xx and
 * creates the app again, which moves the first trigger to tomorrow. Both tests share
 * assertNextFivePm.
 */
package com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.elsano.onmerise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {

    @Test
    public void appSetsADailyAlarmAtFivePmWhoseBroadcastPostsOneReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Robolectric creates the Application before the test runs, so the alarm already exists
        // here.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertNextFivePm(alarm.getTriggerAtMs());
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Idling the main looper lets the receiver run after each send. The count staying at 1
        // shows that the second post replaced the first one.
        for (int fired = 1; fired <= 2; fired++) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, notifications.size());
        }
        Notification reminder = notifications.getNotification(12);
        assertEquals("app_channel_id", reminder.getChannelId());
        assertEquals(app.getString(R.string.sadyufgsdf_d), reminder.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.saduhfsdf_sadf), reminder.extras.getCharSequence(Notification.EXTRA_TEXT));
        // getNotificationChannel gives null for a channel that was never created, so this line
        // fails in that case too.
        assertEquals(app.getString(R.string.sadufi), manager.getNotificationChannel("app_channel_id").getName());
    }

    @Test
    public void aStartAfterFivePmSetsTheFirstAlarmForTomorrow() {
        Application app = RuntimeEnvironment.getApplication();
        // Whole hours since the epoch, taken mod 24, give the current UTC hour; for example 14 at
        // 14:37 UTC.
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        // For utcHour 14: floorMod(18, 24) - 12 = 6, and UTC+6 reads 20:xx. For utcHour 2:
        // floorMod(30, 24) - 12 = -6, and 2 - 6 wraps to 20. The result stays within -12..11.
        int offsetHours = Math.floorMod(20 - utcHour + 12, 24) - 12; // local time is now 20:xx
        TimeZone original = TimeZone.getDefault();
        // SimpleTimeZone has no daylight saving, so the offset is fixed. The finally block
        // restores the zone for any tests that follow.
        TimeZone.setDefault(new SimpleTimeZone(offsetHours * 3_600_000, "evening"));
        try {
            // At 20:xx local time today's 17:00 has passed, so the alarm scheduled again must fall
            // on the next day.
            app.onCreate();
            assertNextFivePm(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
        } finally {
            TimeZone.setDefault(original);
        }
    }

    private static void assertNextFivePm(long triggerAtMs) {
        long now = System.currentTimeMillis();
        // The trigger must lie in the future but at most one day ahead, which rules out a 17:00
        // that has already passed.
        assertTrue(triggerAtMs > now && triggerAtMs <= now + AlarmManager.INTERVAL_DAY);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(triggerAtMs);
        // Calendar.getInstance uses the default zone, so in the second test the hour is read in
        // the shifted zone.
        assertEquals(17, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
    }
}
