/*
 * Defines the contract for the team list. The view model fetches the user's teams, and the view
 * shows them, a loading indicator or an error.
 */
package prilatia.net.optixapp.teams.ui

import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface TeamOverviewLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean)
        fun showOrganizations(organizations: ArrayList<Organization>)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getUserOrganizations()
    }
}
