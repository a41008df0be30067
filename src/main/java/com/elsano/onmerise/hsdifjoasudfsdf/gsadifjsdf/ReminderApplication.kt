/*
 * Schedules a once-a-day broadcast to ReminderReceiver each time the application process starts.
 * onCreate builds an explicit broadcast PendingIntent and fetches AlarmManager and the one-day
 * interval. It then passes a Calendar through a chain that sets it to now, moves it to 17:00 and,
 * if that moment is not in the future, moves it to the next day. The result becomes the first
 * trigger of an RTC_WAKEUP repeating alarm. Order matters in the chain: hour and minute are set
 * before the past-time check, and the check runs before scheduling.
 */
package com.elsano.onmerise.hsdifjoasudfsdf.gsadifjsdf

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf.ReminderReceiver
import java.util.Calendar

/**
 * onCreate runs on every process start, so the alarm is registered again each time. The
 * PendingIntent is equal on each call, so setRepeating replaces the earlier alarm rather than
 * adding another.
 */
class ReminderApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity or receiver of the process, so the alarm
        // is registered again even when the process was started by the alarm's own broadcast.
        scheduleDailyReminder()
    }

    private fun scheduleDailyReminder() {
        scheduleRepeatingAlarm(getDailyPendingIntent())
    }

    private fun getDailyPendingIntent(): PendingIntent {
        return createDailyPendingIntent()
    }

    private fun createDailyPendingIntent(): PendingIntent {
        return createPendingIntent(
            createReceiverIntent()
        )
    }

    private fun createReceiverIntent(): Intent {
        // An explicit component intent, so only ReminderReceiver receives the broadcast and no
        // action string is needed.
        return Intent(this, getReceiverClass())
    }

    private fun getReceiverClass(): Class<ReminderReceiver> {
        return ReminderReceiver::class.java
    }

    /**
     * Request code 0 and the same explicit intent yield an equal PendingIntent every time. This
     * equality is what lets a new alarm replace the old one.
     */
    private fun createPendingIntent(intent: Intent): PendingIntent {
        return PendingIntent.getBroadcast(
            this,
            0,
            intent,
            0
        )
    }

    private fun scheduleRepeatingAlarm(pendingIntent: PendingIntent) {
        val alarmInfo = getAlarmAndInterval()
        setRepeatingAlarm(alarmInfo.first, alarmInfo.second, pendingIntent)
    }

    private fun getAlarmAndInterval(): Pair<AlarmManager, Long> {
        return getAlarmManagerAndInterval()
    }

    private fun getAlarmManagerAndInterval(): Pair<AlarmManager, Long> {
        return Pair(getAlarmManager(), getIntervalMillis())
    }

    private fun getAlarmManager(): AlarmManager {
        // The cast throws if the service lookup returns null.
        return getSystemAlarmService() as AlarmManager
    }

    private fun getSystemAlarmService(): Any? {
        return getSystemService(getAlarmServiceName())
    }

    private fun getAlarmServiceName(): String {
        return Context.ALARM_SERVICE
    }

    private fun getIntervalMillis(): Long {
        // 86,400,000 ms, so the alarm repeats once a day.
        return DateUtils.DAY_IN_MILLIS
    }

    private fun setRepeatingAlarm(
        alarmManager: AlarmManager,
        interval: Long,
        pendingIntent: PendingIntent
    ) {
        setNowAndSchedule(getCurrentCalendar(), alarmManager, interval, pendingIntent)
    }

    private fun getCurrentCalendar(): Calendar {
        // Calendar.getInstance already holds the current time in the default time zone.
        // setCalendarToNow then sets it again from a fresh clock read.
        return Calendar.getInstance()
    }

    private fun setNowAndSchedule(
        calendar: Calendar,
        alarmManager: AlarmManager,
        interval: Long,
        pendingIntent: PendingIntent
    ) {
        setCalendarToNow(calendar)
        setDailyAndSchedule(calendar, alarmManager, interval, pendingIntent)
    }

    private fun setCalendarToNow(calendar: Calendar) {
        calendar.timeInMillis = System.currentTimeMillis()
    }

    private fun setDailyAndSchedule(
        calendar: Calendar,
        alarmManager: AlarmManager,
        interval: Long,
        pendingIntent: PendingIntent
    ) {
        // Hour 17 on the 24-hour field is 5 pm. Only hour and minute are reset; seconds and millis
        // keep their current values. For example, at 14:23:45.678 the first trigger is
        // 17:00:45.678 today. At 18:10, 17:00 today is already past, so the first trigger is 17:00
        // tomorrow.
        setHourToEvening(calendar)
        setMinuteAndSchedule(calendar, alarmManager, interval, pendingIntent)
    }

    private fun setHourToEvening(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 17)
    }

    private fun setMinuteAndSchedule(
        calendar: Calendar,
        alarmManager: AlarmManager,
        interval: Long,
        pendingIntent: PendingIntent
    ) {
        setMinuteZero(calendar)
        // The test uses <= against a second clock read, while seconds and millis stay from the
        // first read. A start anywhere from 17:00:00 to 17:00:59 therefore gives a time at or
        // before now and schedules tomorrow. At 16:59:50 the trigger 17:00:50 is still ahead, so
        // it stays today. Calendar.add rolls over month and year, so Dec 31 becomes Jan 1.
        if (calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1)
        scheduleAlarm(alarmManager, calendar, interval, pendingIntent)
    }

    private fun setMinuteZero(calendar: Calendar) {
        calendar.set(getMinuteField(), 0)
    }

    private fun getMinuteField(): Int {
        return Calendar.MINUTE
    }

    private fun scheduleAlarm(
        alarmManager: AlarmManager,
        calendar: Calendar,
        interval: Long,
        pendingIntent: PendingIntent
    ) {
        scheduleRepeatingAt(alarmManager, calendar, interval, pendingIntent)
    }

    private fun scheduleRepeatingAt(
        alarmManager: AlarmManager,
        calendar: Calendar,
        interval: Long,
        pendingIntent: PendingIntent
    ) {
        setRepeatingAt(alarmManager, calendar, interval, pendingIntent)
    }

    private fun setRepeatingAt(
        alarmManager: AlarmManager,
        calendar: Calendar,
        interval: Long,
        pendingIntent: PendingIntent
    ) {
        // RTC_WAKEUP follows the wall clock and wakes the device. From API 19 repeating alarms are
        // inexact, so delivery can drift from 17:00.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            getCalendarTimeMillis(calendar),
            interval,
            pendingIntent
        )
    }

    private fun getCalendarTimeMillis(calendar: Calendar): Long {
        // Milliseconds since the epoch, independent of time zone, which is the form RTC_WAKEUP
        // expects.
        return calendar.timeInMillis
    }
}
