/*
 * Declares the resource type list contract: the view model loads types and availability and takes
 * the user's pick, while the screen shows progress and the list and opens the scheduler or the
 * next screen for a spec id.
 */
package prilatia.net.optixapp.bookings.activity

import prilatia.net.optixapp.bookings.model.ResourceType
import prilatia.net.optixapp.utilities.Lifecycle

/** The list of the resource types a booking can be made for. */
interface ResourceTypeListLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, fullScreen: Boolean)
        fun showResourceTypesList(resourceTypes: List<ResourceType>)
        fun openScheduler(bookingSpecId: Int)
        fun openNextActivity(bookingSpecId: Int, resourceType: ResourceType)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getResourceTypes()
        fun getResourceAvailability(specId: Int, resourceType: ResourceType)
        fun setSelectedListType(resourceType: ResourceType)
    }
}
