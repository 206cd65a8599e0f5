/*
 * Runs the booking filter screen: each filter change either goes straight to the view as the final
 * choice or is pushed on a bus, debounced, and applied. An applied filter is written into the
 * booking spec through the planner editor, the spec ID that returns is kept, and resource
 * availability for it is loaded, thinned out and handed to the view. filterInfo, newBookingSpecId
 * and view are the shared state the view reads back. The bus is subscribed only in init, so once
 * onViewDetached clears busDisposable, later bus events reach no subscriber.
 */
package prilatia.net.optixapp.bookings.filter

import android.os.Bundle
import android.widget.Toast
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.filterOutEmptyBookingGroups
import prilatia.net.optixapp.bookings.filterOutNotAvailableResources
import prilatia.net.optixapp.bookings.getResourceAvailability
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.invalidArg
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class BookingFilterViewModel(args: Bundle?, private val app: PrilatiaApplication, private val venueRepository: VenueRepository, private val userRepository: UserRepository, private val bookingRepo: BookingsRepository) : BookingFilterLifecycle.ViewModel {

    private val bookingSpecId: Int
    /**
     * Holds the availability query and the filter-settings request; busDisposable holds only the
     * bus subscription.
     */
    val disposable = CompositeDisposable()
    val busDisposable = CompositeDisposable()
    private var bus: PublishSubject<BusFilterInfo>
    private var newBookingSpecId: Int? = null

    init {
        // A null Bundle goes to invalidArg, but a Bundle without the key yields -1 as the spec ID.
        val specId = args?.getInt("booking_spec_id", -1) ?: invalidArg("No booking spec ID specified Cannot continue.")
        bookingSpecId = specId
        bus = PublishSubject.create()
        initiateBus()
    }

    /**
     * The last filter the view committed or the debounce let through.
     */
    private var filterInfo: BusFilterInfo? = null

    private var view: BookingFilterLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as BookingFilterLifecycle.View
    }

    override fun loadWorkspacesAvailability(startTimestamp: Int, capacity: Int, quantity: Int, durationMinutes: Int, defaultStartTime: Boolean, defaultEndTime: Boolean, showResultImmediately: Boolean) {
        // The start, duration and default-time flags come from the caller; every other criterion
        // is copied from the current spec.
        val busInfo = BusFilterInfo(startTimestamp, capacity, quantity, durationMinutes, defaultStartTime, defaultEndTime, getBookingSpec().amenities, getBookingSpec().type, getBookingSpec().lowHourlyPrice, getBookingSpec().highHourlyPrice, getBookingSpec().searchTitle, getBookingSpec().onlyFavorite)
        // The immediate path only records the filter and tells the view; the spec is not edited
        // and newBookingSpecId is left unchanged.
        if(showResultImmediately){
            filterInfo = busInfo
            view?.doneButtonPressed(true)
        }else{
            bus.onNext(busInfo)
        }
    }

    override fun loadWorkspacesAvailability(capacity: Int, quantity: Int, amenities: ArrayList<Int>, types: ArrayList<Int>, lowHourlyPrice: Int, highHourlyPrice: Int, searchTitle: String, onlyFavorite: Boolean, showResultImmediately: Boolean) {
        // The opposite split: time fields are kept from the spec, other criteria come from the
        // caller. Integer division makes 5400 s give 90 minutes, and a null duration gives -1 / 60
        // = 0.
        val busInfo = BusFilterInfo(getBookingSpec().startTimeInSeconds, capacity, quantity, (getBookingSpec().durationInSeconds ?: -1) / 60, getBookingSpec().defaultStartTime ?: false, getBookingSpec().defaultEndTime ?: false, amenities, types, lowHourlyPrice, highHourlyPrice, searchTitle, onlyFavorite)

        if(showResultImmediately){
            filterInfo = busInfo
            view?.doneButtonPressed(true)
        }else{
            bus.onNext(busInfo)
        }
    }

    private fun initiateBus() {
        // Debounce passes on only the last event after 400 ms of quiet: events at 0, 200 and 500
        // ms yield one filter run with the 500 ms event, at about 900 ms.
        busDisposable.add(
                bus.toFlowable(BackpressureStrategy.BUFFER)
                        .debounce(400L, TimeUnit.MILLISECONDS)
                        .withDefaultThreading()
                        .logErrors()
                        .subscribe({
                            filterResources(it)
                        }, {
                            // An error ends this subscription, so no later bus event is filtered.
                            Toast.makeText(app, "Error occurred while filtering. ${it.message}", Toast.LENGTH_LONG).show()
                        })
        )
    }

    private fun filterResources(filter: BusFilterInfo) {
        RxUtils.clear(disposable)
        filterInfo = filter
        // Flowable.just takes an already computed value, so the spec is edited right away when
        // filterResources runs, before anyone subscribes.
        val availability = Flowable.just(setBookingFilter(filter.startTimestamp, filter.durationMinutes, filter.capacity, filter.quantity, filter.defaultStartTime, filter.defaultEndTime, filter.amenities, filter.types, filter.lowHourlyRate, filter.highHourlyRate, filter.searchTitle, filter.onlyFavorite)).doOnNext {
            // The edited spec's ID is kept so getNewBookingSpecId returns it afterwards.
            newBookingSpecId = it
        }.flatMap {
            getResourceAvailability(bookingRepo,venueRepository,it,true)
        }

        disposable.add(
                availability
                        .filterOutNotAvailableResources(filter.startTimestamp, filter.defaultStartTime)
                        .filterOutEmptyBookingGroups()
                        .withDefaultThreading()
                        .logErrors()
                        .subscribe({
                            // After detach view is null and the result is dropped.
                            view?.filterResult(it)
                        }, {
                            Toast.makeText(app, "Error occurred while filtering. ${it.message}", Toast.LENGTH_LONG).show()
                        })
        )
    }

    override fun onViewDetached() {
        busDisposable.clear()
        disposable.clear()
        view = null
    }

    override fun getFilterInfo(): BusFilterInfo? {
        return filterInfo
    }

    override fun getNewBookingSpecId(): Int {
        // Until a debounced filter has run, the spec passed in the arguments is returned.
        return newBookingSpecId ?: bookingSpecId
    }

    override fun getBookingSpec(): BookingPlanner.BookingSpec {
        return getBookingSpec(bookingSpecId)
    }

    private fun getBookingSpec(specId: Int): BookingPlanner.BookingSpec {
        return try {
            bookingRepo.planner.getSpec(specId)
        } catch (exp: BookingSpecExpiredException) {
            // An expired spec is replaced by a fresh one for the current venue, so callers reading
            // its fields keep working.
            BookingPlanner.BookingSpec("${venueRepository.venueId}", -1)
        }
    }

    private fun setBookingFilter(startTimeInSeconds: Int, durationMinutes: Int, capacity: Int, quantity: Int, defaultStartTime: Boolean, defaultEndTime: Boolean, amenities: ArrayList<Int>?, types: ArrayList<Int>?, lowPrice: Int?, highPrice: Int?, searchTitle: String?, onlyFavorite: Boolean?): Int {
        // The start is rounded up before use, and the end time is derived from that rounded start,
        // not from the duration.
        val roundStart: Int = AppUtil.roundUpUnixTimestamp(startTimeInSeconds)
        val roundStartDay: Int = AppUtil.getDayOfWeek(app, roundStart)
        val roundStartDayMinutes: Int = AppUtil.getDayMinutes(app, roundStart)
        val roundEndTime: Int = BookingPlanner.calculateEndTime(app, roundStart)

        // Edits always start from the original bookingSpecId; the Int the edit returns becomes
        // newBookingSpecId.
        return bookingRepo.planner.editor(bookingSpecId).edit {
            setStartTimeInSeconds(roundStart)
            setEndTimeInSeconds(roundEndTime)
            setDurationInSeconds(BookingPlanner.durationMinuteToSeconds(durationMinutes))
            setCapacity(capacity)
            setQuantity(quantity)
            setDefaultStartTime(defaultStartTime)
            setDefaultEndTime(defaultEndTime)
            setAmenities(amenities)
            setType(types)
            setLowHourlyPrice(lowPrice)
            setHighHourlyPrice(highPrice)
            setSearchTitle(searchTitle)
            setOnlyFavorite(onlyFavorite)
        }
    }

    override fun getFilterSettings() {
        val resourceType = getBookingSpec().selectedResourceType
        // With no selected resource type the ID passed is null.
        disposable.add(venueRepository.getWorkspaceFilters(resourceType?.resourceTypeId,false).withDefaultThreading()
                .subscribe({
                    view?.showFilterSettings(it)
                }, {
                    Toast.makeText(app, "Error while obtaining filter information", Toast.LENGTH_LONG).show()
                }))
    }

    /**
     * Plain holder for one filter state; the nullable criteria are passed to the spec editor as
     * they are.
     */
    class BusFilterInfo(val startTimestamp: Int, val capacity: Int, val quantity: Int, val durationMinutes: Int, val defaultStartTime: Boolean, val defaultEndTime: Boolean, val amenities: ArrayList<Int>?, val types: ArrayList<Int>?, val lowHourlyRate: Int?, val highHourlyRate: Int?, val searchTitle: String?, val onlyFavorite: Boolean?)
}
