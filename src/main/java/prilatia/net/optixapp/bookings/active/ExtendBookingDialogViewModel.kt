/*
 * Works out what it would cost to extend an active booking by each of three fixed lengths, and
 * passes the results to a dialog view. restoreState must run before the view attaches, because
 * validation reads the restored booking. Attaching starts the checks one after another. Each check
 * writes its cost, or null, into the matching entry of costInfoList, and the view reads that same
 * list. Detaching cancels work still pending and drops the view, so late results reach nothing.
 */
package prilatia.net.optixapp.bookings.active

import android.os.Bundle

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.ExtendedBookingCostInfo
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.notBeforeMillis
import prilatia.net.optixapp.utilities.rx.observeOnMain

class ExtendBookingDialogViewModel(private val repository: BookingsRepository) : ExtendBookingDialogLifecycle.ViewModel {
    override fun restoreState(savedState: Bundle?) {
        // Missing arguments fail fast here, since every later step dereferences the lateinit
        // booking.
        booking = savedState?.getParcelable<BookingInfo>("bookingInfo") ?: throw IllegalStateException("You must pass 'bookingInfo' as an Bundle argument")
        fragmentId = savedState.getInt("fragmentId")
    }

    override fun saveState(outState: Bundle?) {
        outState?.putParcelable("activeBookingInfo", booking)
    }

    private var fragmentId: Int = 0

    private lateinit var booking: BookingInfo

    private var view: ExtendBookingDialogLifecycle.View? = null
    /**
     * There is one entry per extension length, in a fixed order. The entries are changed in place,
     * so each view call gets the same list instance.
     */
    private val costInfoList = ArrayList<ExtendedBookingCostInfo>()
    private val disposable = CompositeDisposable()

    init {
        costInfoList.add(ExtendedBookingCostInfo(null, ExtendBookingDialogFragment.EXTEND_BOOKING_FIFTEEN_MINUTE))
        costInfoList.add(ExtendedBookingCostInfo(null, ExtendBookingDialogFragment.EXTEND_BOOKING_THIRTY_MINUTE))
        costInfoList.add(ExtendedBookingCostInfo(null, ExtendBookingDialogFragment.EXTEND_BOOKING_SIXTY_MINUTE))
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the attached view is not this dialog's view type.
        view = callback as ExtendBookingDialogLifecycle.View
        validateBookingList()
    }

    override fun onViewDetached() {
        // clear() disposes pending work but keeps the container usable, so a later attach can add
        // a new chain.
        disposable.clear()
        view = null
    }

    override fun getActiveBookingInfo(): BookingInfo = booking
    
    /**
     * Only the first entry whose minutes match is updated. It is marked loaded even when cost is
     * null, which means the option was checked but not available.
     */
    private fun setBookingCost(cost: BookingCost?, options: Int) {
        for (option in costInfoList) {
            if (option.extendedMinutes == options) {
                option.bookingCost = cost
                option.loaded = true
                break
            }
        }
    }

    override fun getBookingCostInfoList(): List<ExtendedBookingCostInfo> {
        return costInfoList
    }
    
    private fun validateBookingList() {
        // The flatMaps chain the three checks so each starts after the previous one emits. The
        // checks never fail, because each one turns an error into false, so the chain reaches the
        // success branch. That branch ignores the Boolean and shows whatever each check wrote into
        // the list.
        disposable.add(
                validateBooking(ExtendBookingDialogFragment.EXTEND_BOOKING_FIFTEEN_MINUTE)
                        .flatMap {
                            validateBooking(ExtendBookingDialogFragment.EXTEND_BOOKING_THIRTY_MINUTE)
                        }
                        .flatMap {
                            validateBooking(ExtendBookingDialogFragment.EXTEND_BOOKING_SIXTY_MINUTE)
                        }
                        .notBeforeMillis(1000)
                        .observeOnMain()
                        .subscribe(
                                {
                                    view?.apply {
                                        showExtendingBookingOptions(bookingCostInfoList)
                                    }
                                },
                                {
                                    view?.apply {
                                        showValidationError(it, bookingCostInfoList)
                                    }
                                }
                        )
        )
    }

    private fun validateBooking(extendedMinutes: Int): Flowable<Boolean> {
        val extendedDurationInSecond = TimeUnit.MINUTES.toSeconds(extendedMinutes.toLong()).toInt()
        
        // The current duration and the extension are both in seconds. For example, a 3600 s
        // booking plus a 900 s extension gives a total of 4500.
        val totalDuration = booking.durationAs(TimeUnit.SECONDS).toInt() + extendedDurationInSecond
        val maximumBooking = booking.maximumBooking
        // A zero maximum means no cap. With a cap of 4000, a total of 4500 marks this option as
        // unavailable without asking the repository.
        if (maximumBooking != 0 && totalDuration > maximumBooking) {
            setBookingCost(null, extendedMinutes)
            return Flowable.just(false)
        }

        // The full new duration is sent from the original check-in time, so the repository prices
        // the whole extended booking.
        return repository.validateBooking(booking.organizationId,
                startInSeconds = booking.checkinTime,
                bookingId = booking.bookingId,
                durationInSecond = totalDuration,
                useBestPlan = false,
                bookingRecurrence = booking.recurrence)
                .doOnNext {
                    // Keep the original check-in timestamp of the active booking on the first cost.
                    val bookingCost = it.first()!!.apply {
                        checkinTimestamp = booking.checkinTime
                    }
                    setBookingCost(bookingCost, extendedMinutes)
                }.map { true }
                .doOnError {
                    // If the request fails, the option is still marked loaded with no cost, so the
                    // dialog can show it as unavailable.
                    setBookingCost(null, extendedMinutes)
                }
                .onErrorReturn { false }
    }
}
