/*
 * Contract between one day's tab of the resource listing and its view model. The view model loads
 * availability from the search filters. The view answers with a refresh indicator, the list of
 * free resources, a scheduler warning, an availability error, or a restart of the session when the
 * booking spec has expired. From a chosen resource the view can open the booking confirmation or
 * the scheduler, each keyed by a booking spec id.
 */
package prilatia.net.optixapp.bookings.resource

import prilatia.net.optixapp.bookings.BookingPlanner
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.BookingSpecExpiredException
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.bookings.model.ResourceType
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.widgets.WarningMessageLayout

/** One day's list of the free resources of a booking spec (a tab of the resource listing). */
interface ResourceListingLifecycle {

    interface View : Lifecycle.View {
        fun setRefreshing(refreshing: Boolean)
        fun restartSession(e: BookingSpecExpiredException)
        fun hideSchedulerWarning()
        fun showAvailableWorkspaces(workspaces: List<AvailableResourceListItem>)
        fun showSchedulerWarning(type: WarningMessageLayout.MessageType)
        fun showAvailabilityError(throwable: Throwable)
        fun openBookingConfirmation(bookingSpecId: Int, resourceType: ResourceType?, resource: ResourceAvailability?)
        fun openScheduler(bookingSpecId: Int)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * Times, capacity, quantity and duration are plain Ints. Amenities, types, the price
         * bounds, the title and onlyFavorite are nullable filters, and forceRefresh is passed
         * alongside them.
         */
        fun loadWorkspacesAvailability(startTimestamp: Int, capacity: Int, quantity: Int, endTimeInSeconds: Int, duration: Int,
                                       defaultStartTime: Boolean, defaultEndTime: Boolean, amenities: ArrayList<Int>?,
                                       types: ArrayList<Int>?, lowHourlyPrice: Int?, highHourlyPrice: Int?, searchTitle: String?,
                                       onlyFavorite: Boolean?, forceRefresh: Boolean)
        fun getFragmentType(): ResourceListingFragment.FilterType
        fun getLocationId(): Int
        fun getNewBookingSpecId(): Int
        fun getBookingSpec(): BookingPlanner.BookingSpec
        fun confirmResourceSelection(resource: AvailableResourceListItem)
        fun favoriteResource(listItem: AvailableResourceListItem, favorite: Boolean)
    }
}
