/*
 * Shows one booking's details and lets the user cancel it or answer its invitation. The booking
 * passed in the launching Intent is shown as soon as a view attaches. A fresh copy from the
 * repository then replaces the participants and meeting layout. Every request is tracked in the
 * shared disposable and cancelled when the view detaches. View updates go through a nullable
 * reference, so results that arrive after a detach are dropped. API failures are also reported to
 * analytics.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

import timber.log.Timber

class BookingDetailViewModel(
        intent: Intent?,
        private val app: PrilatiaApplication,
        private val timeSource: TimeSource,
        private val venueRepository: VenueRepository,
        private val bookingRepository: BookingsRepository
) : BookingDetailLifecycle.ViewModel {
    /** UI View */
    private var view: BookingDetailLifecycle.View? = null

    /** Data */
    private val disposable = CompositeDisposable()
    /**
     * This is read once at construction. A missing "booking" extra makes the view model fail to
     * construct rather than show an empty screen.
     */
    private val bookingInfo = intent?.getParcelableExtra<BookingInfo>("booking")
            ?: throw IllegalStateException("You must provide booking info to show its detail.")

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as BookingDetailLifecycle.View
        // The cached booking is shown before the remote load, so the screen is filled while the
        // request runs.
        showParticipants(bookingInfo)
        view?.apply {
            showSkypeMeetingLayout(bookingInfo)
        }
        loadBookingDetails()
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    /** Take details of requested booking from remote. */
    private fun loadBookingDetails(isLoading: Boolean = false) {
        val attributes = HashMap<String, String>()

        AmplitudeAnalytics.trackEvent(app, "Booking Detail - Load Booking Detail", attributes)

        disposable.add(
                bookingRepository.getBooking(bookingInfo.bookingId)
                        .withDefaultThreading()
                        .subscribe(
                                {
                                    if (isLoading) {
                                        view?.showRefreshing(false, false)
                                    }
                                    view?.apply {
                                        showSkypeMeetingLayout(it)
                                    }
                                    showParticipants(it)

                                },
                                {
                                    // Only API errors carry a code and detail for analytics. Any
                                    // error is logged, but the view is not told, so the data
                                    // already shown stays on screen.
                                    when (it) {
                                        is ApiRequestException -> AmplitudeAnalytics.trackError(app, "Booking Detail - Load Booking Detail Failed", attributes, it.code, it.errorMessage, it.detail)
                                    }
                                    Timber.e(it)
                                }
                        ))
    }

    /**
     * changeMultipleBooking is passed to the repository and also recorded with any API failure, so
     * multi-booking cancellations can be told apart in analytics.
     */
    override fun cancelBooking(changeMultipleBooking: Boolean) {
        disposable.add(
                bookingRepository.cancelBooking(bookingInfo, changeMultipleBooking)
                        .observeOnMain()
                        .logErrors()
                        .subscribe(
                                {
                                    onBookingCancelled()
                                },
                                { throwable ->
                                    when (throwable) {
                                        is ApiRequestException -> {
                                            val attributes = HashMap<String, String>()
                                            attributes.put("changeMultipleBookings", changeMultipleBooking.toString())

                                            AmplitudeAnalytics.trackError(app, "Booking Detail - Cancel Booking Failed", attributes, throwable.code, throwable.errorMessage, throwable.detail)
                                        }
                                    }
                                    onBookingCancelledFailed(throwable)
                                }
                        )
        )
    }

    private fun onBookingCancelled() {
        // A booking whose check-in time has already passed is being ended, not cancelled. For
        // example, check-in at 1000 s with now at 1500 s picks the "end" message.
        val cancellationMessage = if (bookingInfo.checkinTime < timeSource.currentTimeSeconds()) {
            app.getString(R.string.activityBookingDetailActivity_end_toast)
        } else {
            app.getString(R.string.activityBookingDetailActivity_cancel_toast)
        }
        view?.onBookingCancelled(cancellationMessage)
    }

    private fun onBookingCancelledFailed(t: Throwable) {
        // Only a server error with code 500 shows the API's detail text. Every other failure is
        // shown with an empty message.
        if (t is ApiRequestException && t.code == 500) {
            view?.showError(t, t.detail)
        } else {
            view?.showError(t, "")
        }
    }

    override fun changeBookingInvitation(status: InviteeStatus) {
        val attributes = HashMap<String, String>()
        attributes.put("status", status.toString())
        AmplitudeAnalytics.trackEvent(app, "Booking Detail - Change Invitation status", attributes)

        // The indicator is turned on before the request, and it is turned off only in the success
        // branch.
        view?.showRefreshing(true, false)

        disposable.add(
                bookingRepository.bookingInvitation(bookingInfo.bookingId, status)
                        .withDefaultThreading()
                        .subscribe(
                                {
                                    // The repository's in-memory data is invalidated so that later
                                    // reads reflect the new invitation status.
                                    bookingRepository.invalidateMemory()
                                    showParticipants(it)
                                    view?.showRefreshing(false, false)
                                },
                                {
                                    when (it) {
                                        is ApiRequestException -> AmplitudeAnalytics.trackError(app, "Booking Detail - Change Invitation status Failed", attributes, it.code, it.errorMessage, it.detail)
                                    }
                                    view?.showError(it)
                                }

                        )
        )
    }

    private fun showParticipants(bookingInfo: BookingInfo) {
        view?.showParticipants(bookingInfo)
    }
}
