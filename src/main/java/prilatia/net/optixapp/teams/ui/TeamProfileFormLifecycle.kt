/*
 * Declares the contract between a team profile form screen and its view model. The view model is
 * set up from an optional Intent, hands back the Organization it holds, and takes profile details
 * and a logo Uri. The view shows refresh state and coded errors.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent
import android.net.Uri
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface TeamProfileFormLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        fun getTeam(): Organization?
        fun updateProfileDetail(specialties: MutableList<String>, industry: String, website: String, twitter: String,
                                about: String, headquarterCity: String)
        fun setTeamLogo(uri: Uri)
    }
}
