package prilatia.net.optixapp.homepage.data

import io.reactivex.Single
import prilatia.net.optixapp.homepage.model.Group

/** The homepage sections of a location, from the server. */
interface HomepageRemoteStorage {
    fun getGroups(locationId: Int, organizationId: Int): Single<List<Group>>
}
