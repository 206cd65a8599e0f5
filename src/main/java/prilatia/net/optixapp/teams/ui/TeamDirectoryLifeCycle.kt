/*
 * Defines the contract for the team directory. The view model loads the teams, and the view shows
 * the list, a refresh indicator or the error.
 */
package prilatia.net.optixapp.teams.ui

import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface TeamDirectoryLifeCycle {

    interface View : Lifecycle.View {
        fun showRefreshing(show: Boolean)
        fun showListOfTeamsList(teams: List<Organization>)
        fun showErrorMessage(throwable: Throwable)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun loadTeams()
    }
}
