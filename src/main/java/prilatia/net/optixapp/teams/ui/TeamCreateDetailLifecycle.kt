/*
 * Defines the contract for naming and creating a team. The view model holds the team and creates
 * or deletes it, and the view shows progress, errors and the created state.
 */
package prilatia.net.optixapp.teams.ui

import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface TeamCreateDetailLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean)
        fun teamAdded()
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val team: Organization
        fun setTeamName(name: String)
        fun createTeam()
        fun deleteTeam()
    }
}
