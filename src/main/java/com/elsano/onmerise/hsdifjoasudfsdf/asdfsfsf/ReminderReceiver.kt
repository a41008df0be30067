/*
 * Turns every received broadcast into one posted notification through a long chain of single-call
 * delegating methods. The work has two steps whose order matters: executeAllActions first
 * registers the channel on API 26 and above, then builds and posts the notification.
 * NotificationConstants ties the two halves together, because the channel made in createChannel
 * and the builder made in newBuilder both use CHANNEL_ID. All visible text comes from string
 * resources read through the Context passed to onReceive. No state is kept between broadcasts.
 */
package com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.elsano.onmerise.R

/**
 * Posts one notification each time a broadcast arrives. The intent's contents are ignored, so
 * every broadcast routed here produces the same notification.
 */
class ReminderReceiver : BroadcastReceiver() {

    companion object NotificationConstants {
        /**
         * A fixed id means each post replaces the notification shown before instead of adding
         * another.
         */
        const val NOTIFICATION_ID = 12
        /**
         * The builder and the channel must use the same id. On API 26+ a notification whose
         * channel does not exist is not shown.
         */
        const val CHANNEL_ID = "app_channel_id"
        /**
         * The builder uses this value. On API 26 and above the channel importance decides how the
         * notification is shown, so this priority matters only on older versions.
         */
        const val NOTIFICATION_PRIORITY = NotificationCompat.PRIORITY_DEFAULT
        /**
         * IMPORTANCE_DEFAULT lets the notification make a sound but does not show it as a heads-up
         * banner.
         */
        const val CHANNEL_IMPORTANCE_DEFAULT = NotificationManager.IMPORTANCE_DEFAULT
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // onReceive runs on the main thread, and everything below, including the synchronous
        // channel call, finishes before it returns. The nullable intent is never read.
        dispatchAction(context)
    }

    private fun dispatchAction(context: Context) {
        processAction(context)
    }

    private fun processAction(context: Context) {
        executeAllActions(context)
    }

    /**
     * The channel is created before posting so the API 26+ post can find it. Re-creating an
     * existing channel id does not duplicate it: only its name and description are updated, and
     * its importance stays as first set.
     */
    private fun executeAllActions(context: Context) {
        setupChannels(context)
        showNotification(context)
    }

    private fun showNotification(context: Context) {
        // The builder is fully configured before postNotification receives it, and build is called
        // only in buildNotification, right before notify.
        postNotification(
            context,
            createNotificationBuilder(context)
        )
    }

    private fun createNotificationBuilder(context: Context): NotificationCompat.Builder {
        return configureBuilder(context)
    }

    /**
     * The chain runs inside out. newBuilder runs first, then the steps in applyIcon,
     * applyContentText and applyTitle, and this priority call runs last.
     */
    private fun configureBuilder(context: Context): NotificationCompat.Builder {
        return applyTitle(context)
            .setPriority(getDefaultPriority())
    }

    private fun applyTitle(context: Context): NotificationCompat.Builder {
        return applyContentText(context)
            .setContentTitle(getContentTitle(context))
    }

    private fun applyContentText(context: Context): NotificationCompat.Builder {
        return applyIcon(context)
            .setContentText(getContentText(context))
    }

    private fun applyIcon(context: Context): NotificationCompat.Builder {
        // A small icon is required. Posting a notification without one fails.
        return getBaseBuilder(context)
            .setSmallIcon(R.mipmap.ic_launcher)
    }

    private fun getBaseBuilder(context: Context): NotificationCompat.Builder {
        return newBuilder(context)
    }

    private fun newBuilder(context: Context): NotificationCompat.Builder {
        return NotificationCompat.Builder(
            context,
            NotificationConstants.CHANNEL_ID
        )
    }

    private fun getContext(context: Context): Context = context

    private fun getContentTitle(context: Context): String {
        // Title and text are looked up on every broadcast, so they follow the device's locale at
        // that moment.
        return context.getString(R.string.sadyufgsdf_d)
    }

    private fun getContentText(context: Context): String {
        return context.getString(R.string.saduhfsdf_sadf)
    }

    private fun getDefaultPriority(): Int {
        return NotificationConstants.NOTIFICATION_PRIORITY
    }

    private fun setupChannels(context: Context) {
        createChannelIfSupported(context)
    }

    private fun createChannelIfSupported(context: Context) {
        // Channels exist only from API 26. Below that the builder's channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every call to createChannel, deliverChannel and publishChannel starts from this
            // branch, so the @TargetApi methods never run below API 26.
            createChannelFromStrings(context)
        }
    }

    private fun createChannelFromStrings(context: Context) {
        val channelInfo = getChannelInfo(context)
        // channelInfo.first becomes the channel name shown in the system settings and
        // channelInfo.second its description, in the order getChannelInfo builds the Pair.
        val channel = createDefaultChannel(
            channelInfo.first,
            channelInfo.second
        )
        registerChannel(context, channel)
    }

    private fun createDefaultChannel(
        name: String,
        description: String
    ): NotificationChannel {
        return createChannel(
            name,
            NotificationConstants.CHANNEL_IMPORTANCE_DEFAULT,
            description
        )
    }

    /**
     * The annotation only silences lint. This is reached only through the SDK check in
     * createChannelIfSupported, as are deliverChannel and publishChannel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannel(
        name: String,
        importance: Int,
        description: String
    ): NotificationChannel {
        return NotificationChannel(
            NotificationConstants.CHANNEL_ID,
            name,
            importance
        ).apply {
            // The description appears under the channel name on the app's notification settings
            // screen.
            this.description = description
        }
    }

    private fun getChannelInfo(context: Context): Pair<String, String> {
        return Pair(getChannelTitle(context), getChannelDescription(context))
    }

    private fun getChannelTitle(context: Context): String {
        return getAppName(context)
    }

    private fun getChannelDescription(context: Context): String {
        return context.getString(R.string.sadhf_sadf)
    }

    private fun registerChannel(
        context: Context,
        channel: NotificationChannel
    ) {
        registerChannelWithManager(context, channel)
    }

    private fun registerChannelWithManager(
        context: Context,
        channel: NotificationChannel
    ) {
        deliverChannel(
            getNotificationManager(context),
            channel
        )
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun deliverChannel(
        notificationManager: NotificationManager,
        channel: NotificationChannel
    ) {
        publishChannel(notificationManager, channel)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun publishChannel(
        notificationManager: NotificationManager,
        channel: NotificationChannel
    ) {
        notificationManager.createNotificationChannel(channel)
    }

    private fun getNotificationManager(context: Context): NotificationManager {
        return getSystemNotificationManager(context)
    }

    private fun getSystemNotificationManager(context: Context): NotificationManager {
        // The cast throws if getSystemService returns null.
        return getSystemServiceRaw(context) as NotificationManager
    }

    private fun getSystemServiceRaw(context: Context): Any? {
        // Returns Any? because getSystemService(String) is declared nullable.
        // getSystemNotificationManager does the cast.
        return context.getSystemService(Context.NOTIFICATION_SERVICE)
    }

    private fun getAppName(context: Context): String {
        return context.getString(R.string.sadufi)
    }

    private fun postNotification(
        context: Context,
        builder: NotificationCompat.Builder
    ) {
        postCompatNotification(context, builder)
    }

    private fun postCompatNotification(
        context: Context,
        builder: NotificationCompat.Builder
    ) {
        sendNotification(
            getNotificationManagerCompat(context),
            builder
        )
    }

    private fun getNotificationManagerCompat(context: Context): NotificationManagerCompat {
        // Posting goes through NotificationManagerCompat, while the channel is registered on the
        // platform NotificationManager directly, since that path only runs on API 26 and above.
        return NotificationManagerCompat.from(getContext(context))
    }

    private fun sendNotification(
        notificationManager: NotificationManagerCompat,
        builder: NotificationCompat.Builder
    ) {
        notifyWithId(notificationManager, builder)
    }

    private fun notifyWithId(
        notificationManager: NotificationManagerCompat,
        builder: NotificationCompat.Builder
    ) {
        // notify returns nothing, so a channel or app whose notifications the user has turned off
        // gets no report back here.
        notificationManager.notify(
            NotificationConstants.NOTIFICATION_ID,
            buildNotification(builder)
        )
    }

    private fun buildNotification(builder: NotificationCompat.Builder): Notification {
        // Each broadcast builds a new Notification, because createNotificationBuilder starts from
        // a fresh builder every time.
        return builder.build()
    }
}
