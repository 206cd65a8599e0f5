/*
 * Declares the contract between BookingFilterActivity and its view model. The view gets the filter
 * settings, the resources a filter leaves and the done signal. The view model loads availability,
 * gives the bus filter and exposes the booking spec.
 */
package prilatia.net.optixapp.bookings.filter

import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.utilities.Lifecycle

/** The filter of the resource listing, with a live count of what it leaves. */
interface BookingFilterLifecycle {

    interface View : Lifecycle.View {
        fun doneButtonPressed(done: Boolean)
        fun filterResult(resources: List<ResourceAvailability>)
        fun showFilterSettings(filterSettings: FilterSettings)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * Takes a start timestamp and duration. BookingFilterActivity uses the overload below.
         */
        fun loadWorkspacesAvailability(startTimestamp: Int, capacity: Int, quantity: Int, durationMinutes: Int,
                                       defaultStartTime: Boolean, defaultEndTime: Boolean, showResultImmediately: Boolean)
        /**
         * BookingFilterActivity calls this on every control change, passing its done flag as
         * showResultImmediately.
         */
        fun loadWorkspacesAvailability(capacity: Int, quantity: Int, amenities: ArrayList<Int>, types: ArrayList<Int>,
                                       lowHourlyPrice: Int, highHourlyPrice: Int, searchTitle: String, onlyFavorite: Boolean,
                                       showResultImmediately: Boolean)
        /**
         * Nullable; the activity posts it on RxBus only when it is non-null.
         */
        fun getFilterInfo(): BookingFilterViewModel.BusFilterInfo?
        fun getNewBookingSpecId(): Int
        fun getBookingSpec(): BookingPlanner.BookingSpec
        fun getFilterSettings()
    }
}
