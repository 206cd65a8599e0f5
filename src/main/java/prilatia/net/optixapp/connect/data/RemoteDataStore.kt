/*
 * Declares the connect calls to the server: the member list narrowed by venue, locations and
 * skills, and a location's home groups, each taking the session token.
 */
package prilatia.net.optixapp.connect.data

import io.reactivex.Flowable
import io.reactivex.Single
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.homepage.model.Group

/** The connect calls to the server. */
interface RemoteDataStore {
    fun listMembers(token: String, venueId: Int, locationId: Int, locationIds: List<Int>, skills: List<String>): Flowable<List<Member>>

    fun getConnectGroups(token: String, locationId: Int): Single<List<Group>>
}
