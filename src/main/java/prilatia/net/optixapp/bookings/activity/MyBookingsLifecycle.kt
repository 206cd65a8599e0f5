/*
 * Declares how the month-by-month bookings screen and its view model talk: loadData asks for a
 * month, dataLoaded returns its rows with a scroll position and the selected type names, and the
 * three id and name getters feed the filter, whose choice comes back through filterBookings.
 */
package prilatia.net.optixapp.bookings.activity

import prilatia.net.optixapp.adapters.MyBookingsAdapter
import prilatia.net.optixapp.utilities.DateYMD
import prilatia.net.optixapp.utilities.Lifecycle

interface MyBookingsLifecycle {
    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, fullScreen: Boolean)
        fun showError(t: Throwable)
        fun dataLoaded(items: ArrayList<MyBookingsAdapter.Item>, scrollPosition: Int, selectedTypeNames: List<String>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getResourceTypeIds(): ArrayList<String>
        fun getResourceTypeNames(): ArrayList<String>
        fun getSelectedResourceTypeIds(): ArrayList<String>
        fun loadData(ymd: DateYMD)
        fun filterBookings(selectedTypeIds: MutableList<String>, selectedTypeNames: MutableList<String>)
    }
}
