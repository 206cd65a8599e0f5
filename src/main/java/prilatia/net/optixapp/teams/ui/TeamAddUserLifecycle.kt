/*
 * Defines how TeamAddUserActivity and its view model talk. The view model owns three participant
 * lists: hosts, which the activity shows first and does not let the user edit; added participants,
 * shown after the hosts; and new participants, which the activity passes to the invitee search as
 * already selected. Actions on a single member go through setSelectedParticipant first.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface TeamAddUserLifecycle {

    interface View : Lifecycle.View {
        fun setParticipantsList()
        fun showRefreshing(showRefresh: Boolean, isColorChange: Boolean)
        fun showError(code: Int, message: String, detail: String)
        fun moveToNextActivity()
    }

    interface ViewModel : Lifecycle.ViewModel {
        val activityType: Int
        val newParticipants: ArrayList<Participant>
        val addedParticipants: ArrayList<Participant>
        val hostParticipants: ArrayList<Participant>
        val saved: Boolean
        fun initState(intent: Intent?)
        fun getTeam(): Organization?
        fun getUser(): User?
        fun setSelectedParticipant(participant: Participant)
        fun getTeamMember()
        fun returnedFromInviteeSelection(data: Intent)
        fun setAdmin(setAdmin: Boolean)
        fun removeMemberFromParticipantsList()
        fun addParticipantsToTeam()
    }
}
