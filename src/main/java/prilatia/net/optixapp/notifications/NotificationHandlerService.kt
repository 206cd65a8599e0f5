/*
 * Turns data-only FCM pushes into system notifications inside JobScheduler jobs. handleMessage
 * parses the payload into a PushMessage or one of its subclasses, flattens the fields into
 * PersistableBundle extras and schedules a job that runs almost at once. onStartJob rebuilds the
 * message from those extras, choosing the subclass by which keys are present. After full venue
 * info loads, processPushMessage records an analytics event, may schedule further work, and shows
 * a notification with check-in actions, booking-extend actions or a plain tap intent. Every job is
 * finished without rescheduling, whether the venue fetch succeeds or fails.
 */
package prilatia.net.optixapp.notifications

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Handles a push message (aka silent notification) that triggers in the background, data only
 **/

class NotificationHandlerService : JobService() {

    /**
     * Rebuilt from the job extras in onStartJob, and handled once venue info has loaded.
     */
    private var pushMessage: PushMessage? = null
    /**
     * Injection happens in onStartJob, not onCreate, so this field is only usable once a job has
     * started.
     */
    @Inject
    internal lateinit var venueRepository: VenueRepository

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        PrilatiaApplication.appComponent(this).inject(this)
        // If the extras are null, the method returns false, which tells the scheduler that no work
        // is pending.
        jobParameters.extras?.let {
            // A value of -1 means the key is absent. The branches are tried in a fixed order:
            // post, booking, generic, chat, then plain. For example, extras holding both post_id 5
            // and booking_id 9 produce a FeedPushMessage.
            val postId = it.getInt("post_id", -1)
            val bookingId = it.getInt("booking_id", -1)
            val fromUserId = it.getInt("from_user_id", -1)
            // A missing key gives an empty string, which the generic branch treats as absent.
            val deepLink = it.getString("deep_link", "")
            val onClickType = it.getString("on_click_type", "")

            // The post id is stored as an int in the extras but passed to FeedPushMessage as a
            // string.
            if (postId > -1) {
                pushMessage = FeedPushMessage(
                        it.getInt("msg_venue_id"),
                        it.getString("msg_title"),
                        it.getString("msg_body"),
                        it.getString("msg_type"),
                        postId.toString(),
                        it.getInt("msg_badge"))
            } else if (bookingId > -1) {
                val startDateString = it.getString("start_date", "")
                val endDateString = it.getString("end_date", "")
                // handleMessage writes either both dates or neither, so the message gets both
                // strings or two nulls.
                if (startDateString.isNotEmpty() && endDateString.isNotEmpty()) {
                    pushMessage = BookingPushMessage(
                            it.getInt("msg_venue_id"),
                            it.getString("msg_title"),
                            it.getString("msg_body"),
                            it.getString("msg_type"),
                            bookingId,
                            startDateString,
                            endDateString,
                            it.getInt("msg_badge"))
                } else {
                    pushMessage = BookingPushMessage(
                            it.getInt("msg_venue_id"),
                            it.getString("msg_title"),
                            it.getString("msg_body"),
                            it.getString("msg_type"),
                            bookingId,
                            null,
                            null,
                            it.getInt("msg_badge"))
                }
            } else if (deepLink.isNotEmpty() && onClickType.isNotEmpty()) {
                    // This branch needs both the deep link and the click type to be non-empty.
                    // Otherwise the bundle falls through to the chat or plain branch.
                    pushMessage = GenericPushMessage(
                            it.getInt("msg_venue_id"),
                            it.getString("msg_title") ?: "",
                            it.getString("msg_body") ?: "",
                            it.getString("msg_type") ?: "",
                            it.getInt("msg_badge"),
                            deepLink,
                            onClickType)
            } else if (fromUserId > -1) {
                // The sender id is stored as an int in the extras but passed here as a string.
                pushMessage = ChatPushMessage(
                        it.getInt("msg_venue_id"),
                        it.getString("msg_title")?:"",
                        it.getString("msg_body")?:"",
                        it.getString("msg_type") ?: "",
                        fromUserId.toString(),
                        it.getString("msg_conversation_id")?:"",
                        it.getInt("msg_badge"))
            } else {
                // This is the only branch that passes msg_location_id and msg_plan_version, the
                // values that check-in actions use.
                pushMessage = PushMessage(
                        it.getInt("msg_venue_id"),
                        it.getString("msg_title"),
                        it.getString("msg_body"),
                        it.getString("msg_type"),
                        it.getInt("msg_location_id"),
                        it.getInt("msg_plan_version"),
                        it.getInt("msg_badge"))
            }

            // The message is handled only after venue info is fetched successfully. On error the
            // job ends without showing anything. This job's own message is kept, as a later job
            // that the service starts meanwhile sets the field again.
            val message = pushMessage
            val disposable = CompositeDisposable()
            // Handling waits for this fetch, and the job stays active until one of its callbacks
            // calls jobFinished.
            disposable.add(venueRepository.getFullVenueInfo(true)
                    .subscribe(
                            {
                                message?.run {
                                    processPushMessage(this)
                                }
                                // Passing false means the job is not rescheduled.
                                jobFinished(jobParameters, false)
                            },
                            {
                                jobFinished(jobParameters, false)
                            }
                    ))
            // Returning true tells the scheduler that work continues asynchronously until
            // jobFinished is called.
            return true
        }
        return false
    }

    private fun processPushMessage(msg: PushMessage?) {

        // A null message produces nothing, not even the analytics event.
        msg ?: return

        AmplitudeAnalytics.trackEvent(this, "Notification Handler Service - Handle Message",
                mapOf("title" to (msg.title ?: "")))

        // This runs before the display check, so follow-up work is scheduled even when no
        // notification is shown.
        maybeScheduleJob(this, msg)

        if (!shouldDisplaySystemNotification(this, msg)) {
            return
        }

        val contentIntent = notificationPendingIntent(this, msg)
        // Messages of the same type share an id and replace each other, and a null type gives id
        // 0. The same id goes into the check-in actions, so NotificationCheckInService can cancel
        // this notification afterwards.
        val notificationId = msg.type?.hashCode() ?: 0

        // The check-in action is checked first, so a type matching both checks gets check-in
        // actions.
        if (PushTypes.hasCheckInAction(msg.type)) {
            notifyWithAction(this, msg.title, msg.body, msg.badge,
                    getCheckInActions(this, notificationId, msg.venueId, msg.locationId, msg.planVersion),
                    notificationId)
        } else if (PushTypes.hasBookingEndingAction(msg.type)) {
            (msg as? BookingPushMessage)?.let {
                // This is reached only for a BookingPushMessage. A booking-ending type on any
                // other message class shows no notification.
                notifyWithAction(this, it.title, it.body, it.badge, getBookingExtendActions(this, notificationId, it.bookingId, it.availabilityInMin), notificationId)
            }
        } else {
            notifyWithDefault(this, msg.title, msg.body, msg.badge, contentIntent, notificationId)
        }
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        // Returning false means a job stopped by the system is not retried.
        return false
    }

    companion object {

        /**
         * The first job's id. Scheduling again with an id replaces a pending job with that id, or
         * stops a running one, so each message takes the next of JOB_IDS ids in turn (1007 to
         * 1096, below the ids of the app's other jobs).
         */
        internal val JOB_ID = 1007
        /**
         * This is how many ids the jobs rotate through.
         */
        private const val JOB_IDS = 90
        /**
         * The counter is shared by every call in the process and starts at 0. getAndIncrement
         * gives concurrent calls distinct values.
         */
        private val jobCount = AtomicInteger()

        fun handleMessage(context: Context, remoteMessage: RemoteMessage) {

            val scheduler = context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            // Counts 0 to 89 map to ids 1007 to 1096, and count 90 maps back to 1007. Kotlin's mod
            // with a positive divisor never goes negative, so the id stays in range even after the
            // counter overflows. The 1 ms latency and deadline make the job run almost
            // immediately.
            val builder = JobInfo.Builder(JOB_ID + jobCount.getAndIncrement().mod(JOB_IDS), ComponentName(context,
                    NotificationHandlerService::class.java)).setMinimumLatency(1).setOverrideDeadline(1)

            // Pass the message fields to the job as extras
            if (remoteMessage.data.isNotEmpty()) {
                // If the data is empty, the job is still scheduled, only without extras.
                val msg = PushMessage.fromFCMDataPayload(remoteMessage.data)

                val extras = PersistableBundle()
                extras.putInt("msg_venue_id", msg.venueId)
                extras.putString("msg_title", msg.title)
                extras.putString("msg_body", msg.body)
                extras.putString("msg_type", msg.type)
                extras.putInt("msg_location_id", msg.locationId)
                extras.putInt("msg_plan_version", msg.planVersion)
                extras.putInt("msg_badge", msg.badge)

                // The keys written from here on are exactly the ones onStartJob checks to choose a
                // subclass, so adding a message type means changing both places.
                if (msg is FeedPushMessage) {
                    extras.putInt("post_id", msg.postId)
                }

                if (msg is BookingPushMessage) {
                    extras.putInt("booking_id", msg.bookingId)
                    // The dates are stored only as a pair, which lets onStartJob treat them as
                    // both present or both absent.
                    if (msg.startDateString != null && msg.endDateString != null) {
                        extras.putString("start_date", msg.startDateString)
                        extras.putString("end_date", msg.endDateString)
                    }
                }

                if (msg is GenericPushMessage) {
                    extras.putString("deep_link", msg.deepLink)
                    extras.putString("on_click_type", msg.onClickType)
                }

                if (msg is ChatPushMessage) {
                    extras.putInt("from_user_id", msg.fromUserId)
                    extras.putString("msg_conversation_id", msg.conversationId)
                }

                builder.setExtras(extras)
            }

            scheduler.schedule(builder.build())
        }
    }
}
