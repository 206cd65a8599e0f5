package prilatia.net.optixapp.teams

import io.reactivex.Flowable

import prilatia.net.optixapp.teams.model.Organization

/** Where the signed-in user's teams are kept between calls. */
interface TeamsLocalDataStore {
    /** Emits the stored teams, or completes empty when there are none to serve. */
    fun getUserTeams(): Flowable<List<Organization>>

    fun saveUserTeams(teams: List<Organization>)
}
