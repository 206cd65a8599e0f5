/*
 * Builds and posts the app's system notifications for push messages, all on one default channel.
 * shouldDisplaySystemNotification tells whether a message has anything to show, and
 * notificationPendingIntent picks what a tap opens. notifyWithDefault posts the notification, or
 * notifyWithAction posts it with the buttons from getCheckInActions or getBookingExtendActions.
 * maybeScheduleJob starts a feed sync for feed messages. Each PendingIntent takes an id from the
 * message (sender, booking, link hash or notification id) as its request code, so different
 * messages keep distinct intents.
 */
package prilatia.net.optixapp.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.bookings.activity.MyBookingsActivity
import prilatia.net.optixapp.connect.chat.ChatActivity
import prilatia.net.optixapp.feed.service.FeedListDownloaderService
import prilatia.net.optixapp.services.GenericNotificationDeepLinkService

/**
 * Every notification uses this one channel. On Android O and later it is created before each
 * build; calling createNotificationChannel again with an existing id does not reset the user's
 * settings for it.
 */
private const val CHANNEL_ID = "optix_default"
/**
 * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_UPDATE_CURRENT makes
 * a PendingIntent with an equal intent and the same request code replace the earlier one's extras,
 * which is why the request codes come from the message ids.
 */
private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

/**
 * Shared base of every notification: title, and body also shown as expanded big text. The badge is
 * clamped at zero, so a payload badge of -3 shows as 0. The notification auto-cancels on tap.
 */
private fun builder(context: Context, title: String?, body: String?, badge: Int): NotificationCompat.Builder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
    }
    return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_push_notifications)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setNumber(maxOf(badge, 0))
            .setAutoCancel(true)
}

/** Shows the notification, opening the pending intent when tapped. */
fun notifyWithDefault(context: Context, title: String?, body: String?, badge: Int, pendingIntent: PendingIntent?, id: Int) {
    // The id decides replacement: posting again with the same id updates the shown notification
    // instead of adding one.
    NotificationManagerCompat.from(context).notify(id, builder(context, title, body, badge).setContentIntent(pendingIntent).build())
}

/** Shows the notification with its action buttons. */
fun notifyWithAction(context: Context, title: String?, body: String?, badge: Int, actions: List<NotificationCompat.Action>, id: Int) {
    val builder = builder(context, title, body, badge)
    // Actions appear in list order. No content intent is set here, so tapping the body itself
    // opens nothing; an empty list gives a plain notification.
    actions.forEach { builder.addAction(it) }
    NotificationManagerCompat.from(context).notify(id, builder.build())
}

fun cancelNotification(context: Context, id: Int) {
    // Removes the notification posted under that id; an id with nothing shown does nothing.
    NotificationManagerCompat.from(context).cancel(id)
}

/** A feed message brings the feed's newest page into its cache in the background. */
fun maybeScheduleJob(context: Context, msg: PushMessage) {
    // Only feed messages start background work; every other kind returns without scheduling
    // anything.
    if (msg is FeedPushMessage) {
        FeedListDownloaderService.sync(context)
    }
}

/** A message with neither title nor body is silent. */
fun shouldDisplaySystemNotification(context: Context, msg: PushMessage): Boolean =
        !msg.title.isNullOrBlank() || !msg.body.isNullOrBlank()

/** What tapping the message opens: the chat, the bookings, the link, else the app's start. */
fun notificationPendingIntent(context: Context, msg: PushMessage): PendingIntent = when (msg) {
    is GenericPushMessage -> PendingIntent.getService(context, msg.deepLink.hashCode(),
            GenericNotificationDeepLinkService.getIntent(context, msg.deepLink), FLAGS)
    is ChatPushMessage -> PendingIntent.getActivity(context, msg.fromUserId,
            ChatActivity.getStartingIntent(context, msg.fromUserId, msg.title, null, false, null), FLAGS)
    is BookingPushMessage -> PendingIntent.getActivity(context, msg.bookingId, MyBookingsActivity.getStartingIntent(context), FLAGS)
    else -> PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), FLAGS)
}

/** "Check in" at the message's location, done by NotificationCheckInService. */
fun getCheckInActions(context: Context, notificationId: Int, venueId: Int, locationId: Int, planVersion: Int): List<NotificationCompat.Action> {
    // The notification id is both passed in the service intent and used as the request code, so
    // each notification gets its own PendingIntent.
    val intent = NotificationCheckInService.getIntent(context, notificationId, venueId, locationId, planVersion)
    return listOf(NotificationCompat.Action(0, "Check in", PendingIntent.getService(context, notificationId, intent, FLAGS)))
}

/** "Extend" opens the bookings, where the booking is extended; offered while at least 15 free minutes follow it. */
fun getBookingExtendActions(context: Context, notificationId: Int, bookingId: Int, availabilityInMin: Int): List<NotificationCompat.Action> {
    // Worked example: availabilityInMin 10 returns an empty list, and 15 or more returns one
    // Extend action. The booking id is the request code, keeping each booking's PendingIntent
    // apart.
    if (availabilityInMin < 15) return emptyList()
    val intent = MyBookingsActivity.getStartingIntent(context)
    return listOf(NotificationCompat.Action(0, "Extend", PendingIntent.getActivity(context, bookingId, intent, FLAGS)))
}
