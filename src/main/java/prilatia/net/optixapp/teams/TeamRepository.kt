/*
 * Gives callers one entry point for team operations, forwarding each call to either the newer
 * TeamAPI or the deprecated remote data store and applying a shared threading helper to every
 * returned stream. Single-based calls go through TeamAPI with withDefaultThreading, while the
 * Flowable calls on the older store use RxUtils.flowableWithDefaultThreading through compose. Only
 * getUserOrganizations touches the local store: it reads cached teams and writes back every remote
 * result.
 */
package prilatia.net.optixapp.teams

import android.graphics.Bitmap

import io.reactivex.Flowable
import io.reactivex.Single

import retrofit2.Retrofit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APITeamService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.teams.model.Specialty
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

class TeamRepository(
    app: PrilatiaApplication,
    retrofit: Retrofit,
    auth: AuthManager,
    venueManager: VenueManager,
    private val localStore: TeamsLocalDataStore
) {

    /**
     * Still backs the organization list and every Flowable-returning method below; TeamAPI covers
     * only the Single-based calls.
     */
    @Deprecated("Use TeamAPI instead")
    private val remoteDataStore = TeamRemoteDataStoreRxImpl(APIUserService(app), APITeamService(app))

    /**
     * Built from the same app, auth and venue manager the repository receives, none of which are
     * kept as fields.
     */
    private val teamApi = TeamAPI(retrofit, app, auth, venueManager)

    fun getTeamDetail(teamId: Int): Single<Organization> {
        return teamApi.getTeamDetail(teamId).withDefaultThreading()
    }

    fun updateTeamMembership(teamId: Int, listOnDirectory: Boolean): Single<Boolean> {
        return teamApi.updateTeamMembership(teamId, listOnDirectory).withDefaultThreading()
    }

    /**
     * With invalidateCache true (the default) the cached list is ignored and the network is always
     * queried; with false, a valid cached list is used instead.
     */
    fun getUserOrganizations(onlyAdmin: Boolean, invalidateCache: Boolean = true): Flowable<List<Organization>> {
        val localData = localStore.getUserTeams()

        // Each remote list is saved before it reaches subscribers, so a forced refresh also fills
        // the cache for a later call with invalidateCache false.
        var remoteData = remoteDataStore.getUserOrganizations(onlyAdmin)
            .doOnNext { organizations: List<Organization> -> localStore.saveUserTeams(organizations) }

        if (!invalidateCache) {
            // concat subscribes to remoteData only after localData completes, and take(1) keeps
            // the first list, so a valid cached list is returned with no network call and the
            // cache is not rewritten. An empty local stream, from no entry or an expired one,
            // falls through to the remote list, which is then saved.
            remoteData = Flowable.concat(localData, remoteData).take(1)
        }

        return remoteData.withDefaultThreading()
    }

    fun getTeamDirectory(): Single<List<Organization>> {
        return teamApi.getTeamDirectory().withDefaultThreading()
    }

    fun searchTeamSpecialities(search: String): Flowable<List<Specialty>> {
        // The Single is threaded first and then converted, so subscribers see a Flowable that
        // emits one list or an error.
        return teamApi.searchTeamSpecialities(search).withDefaultThreading().toFlowable()
    }

    fun updateTeam(team: Organization): Flowable<Boolean> {

        return remoteDataStore
            .updateTeam(team)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun deleteTeam(organizationId: Int): Flowable<Boolean> {
        return remoteDataStore
            .deleteTeam(organizationId)
            .compose(RxUtils.flowableWithDefaultThreading())

    }

    fun addTeam(teamName: String, user: User): Flowable<Organization> {
        return remoteDataStore
            .addTeam(teamName, user)
            .compose(RxUtils.flowableWithDefaultThreading())

    }

    fun setTeamLogo(organizationId: Int, createdBitmap: Bitmap): Flowable<String> {
        return remoteDataStore
            .setTeamLogo(organizationId, createdBitmap)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getTeamPlans(organizationId: Int): Flowable<List<MemberPlan>> {
        return remoteDataStore
            .getTeamPlans(organizationId)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun getTeamMember(organizationId: Int): Flowable<List<User>> {
        return remoteDataStore
            .getTeamMember(organizationId)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun addTeamMembers(organizationId: Int, newParticipants: ArrayList<Participant>): Flowable<Boolean> {
        return remoteDataStore
            .addTeamMembers(organizationId, newParticipants)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    /**
     * The membership is identified by peopleId alone, with no organization id.
     */
    fun removeTeamMembers(peopleId: Int): Flowable<Boolean> {
        return remoteDataStore
            .removeTeamMembers(peopleId)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun setTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> {
        return remoteDataStore
            .setTeamAdmin(organizationId, userId)
            .compose(RxUtils.flowableWithDefaultThreading())
    }

    fun revokeTeamAdmin(organizationId: Int, userId: Int): Flowable<Boolean> {
        return remoteDataStore
            .revokeTeamAdmin(organizationId, userId)
            .compose(RxUtils.flowableWithDefaultThreading())
    }
}
