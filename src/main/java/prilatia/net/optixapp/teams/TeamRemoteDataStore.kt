/*
 * Declares the team operations offered to the data layer. Some return a Single and the rest a
 * Flowable. Reads yield parsed models, while most changes yield a Boolean.
 */
package prilatia.net.optixapp.teams

import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Single

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Specialty

/** The server's team calls. */
interface TeamRemoteDataStore {
    fun getTeamDetail(teamId: Int): Single<Organization>
    fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean): Single<Boolean>
    fun searchTeamSpecialities(search: String): Single<List<Specialty>>
    fun getTeamDirectory(): Single<List<Organization>>
    fun getUserOrganizations(onlyAdmin: Boolean): Flowable<List<Organization>>
    /**
     * Returns the members of the team with the given organization id.
     */
    fun getTeamMember(organizationId: Int): Flowable<List<User>>
    fun updateTeam(team: Organization): Flowable<Boolean>
    fun addTeam(teamName: String, user: User): Flowable<Organization>
    fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String>
    fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>>
    fun deleteTeam(organizationId: Int): Flowable<Boolean>
    /**
     * Takes a people id rather than an organization id.
     */
    fun removeTeamMembers(peopleId: Int): Flowable<Boolean>
    fun setTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean>
    fun revokeTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean>
    fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>): Flowable<Boolean>
}
