/*
 * Runs a venue check-in in the background when a notification action starts this service, then
 * posts a notification with the outcome and removes the notification that started it. getIntent
 * packs the notification, venue, location and plan-version ids as int extras, and onStartCommand
 * reads them back. checkIn chains three repository calls: it reads the check-in status for the
 * location, validates it, and then checks in using the payment account id that validation
 * returned. On error, and on completion after a success, finishService cancels the original
 * notification and stops the service. The repositories are injected in onCreate, so they are ready
 * before any command arrives.
 */
package prilatia.net.optixapp.notifications

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.TaskStackBuilder
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.CheckInEvent
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository
import timber.log.Timber

class NotificationCheckInService : Service() {

    private var disposable: CompositeDisposable? = null

    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    override fun onCreate() {
        super.onCreate()
        // This must run before onStartCommand, because checkIn reads the lateinit repositories and
        // would throw if they were unset.
        PrilatiaApplication.appComponent(this).inject(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service can only be started, never bound, so any bind attempt fails with this
        // exception.
        throw  IllegalArgumentException("Not possible to bind.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each id becomes -1 when the intent is null or the key is absent. The account id is null
        // here because the payment account comes from the validation step instead.
        checkIn(intent?.getIntExtra("notification_id", -1) ?: -1,
                intent?.getIntExtra("venue_id", -1) ?: -1,
                intent?.getIntExtra("location_id", -1) ?: -1,
                intent?.getIntExtra("plan_version", -1) ?: -1,
                null)
        // If the process is killed before stopSelf, the system restarts the service and delivers
        // this same intent again, so the check-in is retried.
        return START_REDELIVER_INTENT
    }

    private fun checkIn(notificationId: Int, venueId: Int, locationId: Int, planVersion: Int, accountId: String?) {
        // The status result is passed to checkInValidate, whose single result is converted to a
        // Flowable so that it can join the chain.
        userRepository.checkInStatus(locationId)
                .flatMap({ userRepository.checkInValidate(it).toFlowable() })
                .observeOnMain()
                .logErrors()
                .flatMap { checkInValidateSummary ->
                    val planVersionHeader = FeaturesVersion.with(this).getFeatureVersion("features_version.plan_version").toIntOrNull() ?: 1
                    // The header is parsed from the stored feature version, and anything that is
                    // not an integer falls back to 1. For example, "3" gives 3 and "abc" gives 1.
                    userRepository.checkIn(venueId, locationId, planVersionHeader, checkInValidateSummary.paymentAccountId)
                }
                .observeOnMain()
                .logErrors()
                .subscribe(
                        {
                            // This tells any RxBus subscribers that a check-in has finished.
                            RxBus.instance().send(CheckInEvent())
                            Timber.i("Checked in to venue")
                            // Tapping the notification opens MainActivity with its parent stack.
                            // FLAG_IMMUTABLE is only added from API 23, the first level that
                            // defines it.
                            val pendingIntent = TaskStackBuilder.create(this)
                                    .addNextIntentWithParentStack(Intent(this, MainActivity::class.java))
                                    .getPendingIntent(0, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                    } else {
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                    })

                            // Success and failure both use notification id 1, so each result
                            // replaces the one shown before it.
                            notifyWithDefault(this, "Checked in successfully", "Thank you for checking in", -1, pendingIntent, 1)
                        },
                        {
                            Timber.i("Error while checking in to venue")
                            val pendingIntent = TaskStackBuilder.create(this)
                                    .addNextIntentWithParentStack(Intent(this, MainActivity::class.java))
                                    .getPendingIntent(0, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                    } else {
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                    })
                            notifyWithDefault(this, "Something went wrong", "Sorry, we're unable to complete your check-in", -1, pendingIntent, 1)
                            // When a stream fails, onComplete is never called, so the cleanup has
                            // to happen here as well.
                            finishService(notificationId)
                        },
                        {
                            Timber.i("Completed check in service")
                            // Cleanup runs here rather than in onNext, so the success notification
                            // is posted before the service stops.
                            finishService(notificationId)
                        }
                )
    }

    private fun finishService(notificationId: Int) {
        // This removes the notification that carried the check-in action, using the id passed in
        // through the intent.
        cancelNotification(this, notificationId)
        stopSelf()
    }

    companion object {
        @JvmStatic
        fun getIntent(context: Context, notificationId: Int, venueId: Int, locationId: Int, planVersion: Int): Intent {
            val intent = Intent(context, NotificationCheckInService::class.java)
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("venue_id", venueId)
            intent.putExtra("location_id", locationId)
            intent.putExtra("plan_version", planVersion)
            return intent
        }
    }
}
