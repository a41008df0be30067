package com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {

    @Test
    public void appSetsADailyAlarmAtFivePmWhoseBroadcastPostsOneReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
        assertEquals(17, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        assertEquals(saoidfdsf.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        for (int fired = 1; fired <= 2; fired++) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, notifications.size());
        }
        Notification reminder = notifications.getNotification(12);
        assertEquals("app_channel_id", reminder.getChannelId());
        assertEquals(app.getString(R.string.sadyufgsdf_d), reminder.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.saduhfsdf_sadf), reminder.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.sadufi), manager.getNotificationChannel("app_channel_id").getName());
    }
}
