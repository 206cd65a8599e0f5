/*
 * Turns APITeamService calls into Flowables of the app's models. Each method converts the
 * service's result with toFlowable. The two calls that return JSON arrays first map every element
 * into a User or a MemberPlan. The signatures match the Flowable-returning methods of
 * TeamRemoteDataStore.
 */
package prilatia.net.optixapp.teams

import android.graphics.Bitmap

import io.reactivex.Flowable

import prilatia.net.optixapp.api.APITeamService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.PhotoUtil

/**
 * The team calls that still go through the API services, as Flowables of the app's models. The
 * user service takes no part in them.
 */
class TeamRemoteDataStoreRxImpl(userService: APIUserService, private val teamService: APITeamService) {

    fun getUserOrganizations(onlyAdmin: Boolean): Flowable<List<Organization>> =
            teamService.getUserOrganizations(onlyAdmin).toFlowable()

    fun getTeamMember(organizationId: Int): Flowable<List<User>> =
            teamService.getTeamMembers(organizationId)
                    .map { json -> (0 until json.length()).map { User(json.getJSONObject(it)) } }
                    .toFlowable()

    fun updateTeam(team: Organization): Flowable<Boolean> = teamService.updateTeam(team).toFlowable()

    /** The server makes the signed-in user, who is the given user, the new team's admin. */
    fun addTeam(teamName: String, user: User): Flowable<Organization> = teamService.createTeam(teamName).toFlowable()

    fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String> =
            teamService.setTeamLogo(organizationId, PhotoUtil.bitmapToBase64(createdBitmap)).toFlowable()

    fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>> =
            teamService.getTeamPlans(organizationId)
                    .map { json -> (0 until json.length()).map { MemberPlan(json.getJSONObject(it)) } }
                    .toFlowable()

    fun deleteTeam(organizationId: Int): Flowable<Boolean> = teamService.deleteTeam(organizationId).toFlowable()

    /**
     * Takes a people id only; no organization id is sent.
     */
    fun removeTeamMembers(peopleId: Int): Flowable<Boolean> = teamService.removeTeamMember(peopleId).toFlowable()

    fun setTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> =
            teamService.setTeamAdmin(organizationId, userId, true).toFlowable()

    fun revokeTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> =
            teamService.setTeamAdmin(organizationId, userId, false).toFlowable()

    fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>): Flowable<Boolean> =
            teamService.addTeamMembers(organizationId, newParticipants).toFlowable()
}
