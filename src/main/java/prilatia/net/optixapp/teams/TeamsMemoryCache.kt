/*
 * Keeps the user's team list in the memory cache under one key, stamped with the time it was
 * stored. Reads return the list only while it passes the one-minute check; a missing or stale
 * entry gives a stream that completes without emitting.
 */
package prilatia.net.optixapp.teams

import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.TimeSource

class TeamsMemoryCache(
    private val memoryCache: MemoryCache,
    private val timeSource: TimeSource
) : TeamsLocalDataStore {

    /**
     * Read again on every access, so the save stamp and the age check each use the time of their
     * own call.
     */
    private val now get() = timeSource.currentTimeMillis()

    override fun getUserTeams(): Flowable<List<Organization>> {
        return memoryCache.get<InMemoryTeams>("member_teams")
            .filter{ validTeams ->  validTeams.isValid(now, ONE_MINUTE)} //Cache expiry time: One minute
            .map { validTeams -> validTeams.teams}
            .toFlowable()
    }

    override fun saveUserTeams(teams: List<Organization>) {
        val teams = InMemoryTeams(teams, now)
        memoryCache.put("member_teams", teams)
    }

    data class InMemoryTeams(val teams: List<Organization>, val timestamp: Long) : MemoryCache.TimelyObject(timestamp)

    companion object {
        private val ONE_MINUTE = TimeUnit.MINUTES.toMillis(1L)
    }
}
