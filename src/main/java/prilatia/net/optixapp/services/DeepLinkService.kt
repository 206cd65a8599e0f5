/*
 * Handles deep-link actions off the main thread: it can open the booking scheduler for a resource,
 * toggle check-in, or do both in one job. sync packs three extras, and onHandleWork injects the
 * repositories and reads them back. Check-in runs as a chain: the status lookup calls
 * proceedCheckInValidate when the user is not checked in, and validation calls proceedCheckIn only
 * with a blank message and a non-blank payment account. Results are observed on the main thread.
 * Failures become Events.ErrorEvent messages on RxBus. restart relaunches MainActivity in a fresh
 * task, gated in some paths by the fromMainActivity field set per job.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.MainActivity
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.activity.BookingSchedulerActivity
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

class DeepLinkService : JobIntentService() {

    /**
     * Collects every subscription started by the handlers below.
     */
    val compositeDisposable = CompositeDisposable()
    /**
     * Set from the intent on each job and read later in the async callbacks to decide whether to
     * relaunch MainActivity.
     */
    var fromMainActivity = false

    @Inject
    lateinit var bookingsRepository: BookingsRepository

    @Inject
    lateinit var venueRepository: VenueRepository

    @Inject
    lateinit var userRepository: UserRepository

    override fun onHandleWork(intent: Intent) {
        PrilatiaApplication.appComponent(this).inject(this)
        // -1 marks a missing extra. Only positive ids trigger the lookup, so 0 is skipped as well.
        val resourceId = intent.getIntExtra("resourceId", -1)
        val checkIn = intent.getBooleanExtra("checkIn", false)
        fromMainActivity = intent.getBooleanExtra("fromMainActivity", false)

        if (resourceId > 0) {
            getResourceAvailability(resourceId)
        }

        if (checkIn) {
            toggleCheckIn()
        }
    }

    private fun getResourceAvailability(resourceId: Int) {
        // The id of the new booking plan is replaced by the id returned from edit once the
        // resource arrives.
        var bookingId = bookingsRepository.planResourceBooking()
        compositeDisposable.add(
            venueRepository.getResourceFromServer(resourceId)
                .observeOnMain()
                .subscribe({ result ->
                    result.get()?.let { resource ->
                        val resources = ResourceAvailability.convertResourceToAvailability(resource)

                        // Defaults to a slot for one person, starting at the rounded-down current
                        // interval and lasting 15 * 60 = 900 seconds.
                        val defaultTimeInterval = AppUtil.getCurrentRoundDownTimeInterval()
                        bookingId = bookingsRepository.planner.editor(bookingId).edit {
                            setSelectedResource(resources)
                            setStartTimeInSeconds(defaultTimeInterval)
                            setDurationInSeconds(15 * 60)
                            setCapacity(1)
                            setDefaultStartTime(true)
                            setDefaultEndTime(true)
                            setSelectedResourceType(resources.selectedType)
                            setHasNonspecificBookings(false)
                        }
                        // If the server result is empty, nothing opens and no error is sent.
                        startIntent(BookingSchedulerActivity.getStartingIntent(applicationContext, bookingId))
                    }
                }, {
                    // Any failure, whatever its type, sends this fixed message with code 999.
                    val error = Events.ErrorEvent(
                        "Resource not found",
                        "The resource you are trying to view cannot be displayed",
                        999, true
                    )
                    RxBus.instance().send(error)
                })
        )
    }

    private fun toggleCheckIn() {
        // Uses the persisted selected location. proceedCheckIn reads it again rather than
        // receiving it.
        val locationId = PersistenceUtil.getSelectedVenueLocationId(this)
        compositeDisposable.add(
            userRepository.checkInStatus(locationId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ checkIn ->
                    if (checkIn.checkedIn) {
                        // When the user is already checked in and the job did not come from
                        // MainActivity, nothing further happens.
                        if (fromMainActivity) {
                            restart()
                        }
                    } else {
                        proceedCheckInValidate(checkIn)
                    }
                }, { throwable ->
                    if (throwable is ApiRequestException) {
                        val error = Events.ErrorEvent(
                            throwable.errorMessage,
                            throwable.detail,
                            throwable.code,
                            true
                        )
                        RxBus.instance().send(error)
                    } else {
                        // Errors that are not API errors are reported with a generic title, the
                        // throwable's message and code 999.
                        RxBus.instance().send(Events.ErrorEvent("Check in failed", throwable?.message, 999, true))
                    }
                })
        )
    }

    private fun proceedCheckInValidate(checkIn: CheckIn) {
        // Validation feeds the next step, so a failure here stops the chain before any check-in
        // request.
        val observable = userRepository.checkInValidate(checkIn)
            .toFlowable()
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())

        compositeDisposable.add(
            observable.logErrors().subscribe({ updatedCheckIn ->
                val message = updatedCheckIn.message
                if (updatedCheckIn.checkedIn) {
                    val title = "Check In Validate Success"
                    // A null message is stored as an empty string, so the map holds only non-null
                    // values.
                    val eventPropMap = mapOf(
                        "location" to updatedCheckIn.locationId.toString(),
                        "message" to (message ?: ""))
                    AmplitudeAnalytics.trackEvent(this, title, eventPropMap)
                }
                // A non-blank message takes priority over the account. For example, message "x"
                // with account "abc" restarts with the flag set and never calls proceedCheckIn.
                if (!message.isNullOrBlank()) {
                    PersistenceUtil.setCheckInAfterLandingHome(this, true)
                    restart()
                } else {
                    val accountId = updatedCheckIn.paymentAccountId
                    // A blank or null account also ends in a restart with the landing flag,
                    // leaving check-in to the home screen.
                    if (accountId.isNullOrBlank()) {
                        PersistenceUtil.setCheckInAfterLandingHome(this, true)
                        restart()
                    } else {
                        // The only path to the actual check-in request needs a blank message and a
                        // non-blank account.
                        proceedCheckIn(accountId)
                    }
                }
            }, { throwable ->
                if (throwable is ApiRequestException) {
                    val error = Events.ErrorEvent(
                        throwable.errorMessage,
                        throwable.detail,
                        throwable.code,
                        true
                    )
                    RxBus.instance().send(error)
                } else {
                    RxBus.instance().send(Events.ErrorEvent("Check in validation failed", throwable?.message, 999, true))
                }
            })
        )
    }


    private fun proceedCheckIn(accountId: String) {
        val locationId = PersistenceUtil.getSelectedVenueLocationId(this)
        // The persisted location id is re-read here and sent together with the account id from
        // validation.
        val checkInObservable = userRepository.checkIn(locationId, accountId)
            .distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
        compositeDisposable.add(
            checkInObservable.logErrors().subscribe({ checkIn ->
                if (checkIn.checkedIn) {
                    val title = "Check In Success"
                    val eventPropMap = mapOf("location" to checkIn.locationId.toString())
                    AmplitudeAnalytics.trackEvent(this, title, eventPropMap)
                }
                // The relaunch depends only on fromMainActivity, so it also happens when the
                // response says the user is not checked in.
                if (fromMainActivity) {
                    restart()
                }
            }, { throwable ->
                if (throwable is ApiRequestException) {
                    RxBus.instance().send(Events.ErrorEvent(throwable.errorMessage, throwable.detail, throwable.code, true))
                } else {
                    RxBus.instance().send(Events.ErrorEvent("Check in failed", throwable?.message, 999, true))
                }
            })
        )
    }

    private fun restart() {
        // Relaunches MainActivity as the root of a new task, discarding the existing back stack.
        val mIntentBuild = Intent(applicationContext, MainActivity::class.java)
        mIntentBuild.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startIntent(mIntentBuild)
    }

    private fun startIntent(intent: Intent){
        // This replaces any flags already on the intent. A Service has no activity task, so
        // NEW_TASK is needed to start an activity from here.
        intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    companion object {
        /**
         * Fixed id under which every DeepLinkService job is enqueued.
         */
        internal val JOB_ID = 1102

        @JvmStatic
        fun sync(context: Context, resourceId: Int, checkIn: Boolean, fromMainActivity: Boolean) {
            val work = Intent(context, DeepLinkService::class.java)
            work.putExtra("resourceId", resourceId)
            work.putExtra("checkIn", checkIn)
            work.putExtra("fromMainActivity", fromMainActivity)
            JobIntentService.enqueueWork(context, DeepLinkService::class.java, JOB_ID, work)
        }
    }
}
