/*
 * Implements UserLocalDataStore on PersistenceUtil. Each Organization is stored as a Gson JSON
 * string under its organizationId. Reads parse that string back, and saves write it before
 * emitting the same object.
 */
package prilatia.net.optixapp.user

import com.google.gson.Gson
import io.reactivex.Flowable
import io.reactivex.Maybe
import org.reactivestreams.Publisher
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.PersistenceUtil

/** Keeps the user's data in the app's preferences (PersistenceUtil), as JSON. */
class UserPersistenceCache(private val preferences: PersistenceUtil) : UserLocalDataStore {
    private val gson = Gson()

    /**
     * Maybe.fromCallable completes empty when the lambda returns null, so a team that was never
     * saved gives an empty Flowable rather than an error.
     */
    override fun getOrganization(teamId: Int): Flowable<Organization> =
        Maybe.fromCallable { preferences.getOrganization(teamId)?.let { gson.fromJson(it, Organization::class.java) } }.toFlowable()

    /**
     * fromCallable defers the write until subscription and repeats it on each subscription;
     * nothing is stored if no one subscribes.
     */
    override fun saveOrganization(organization: Organization): Publisher<Organization> = Flowable.fromCallable {
        preferences.saveOrganization(organization.organizationId, gson.toJson(organization))
        organization
    }
}
