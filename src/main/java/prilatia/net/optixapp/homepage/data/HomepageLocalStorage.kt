package prilatia.net.optixapp.homepage.data

import io.reactivex.Maybe
import prilatia.net.optixapp.homepage.model.Group

/** The homepage sections kept on the device, per location. */
interface HomepageLocalStorage {
    fun getGroups(locationId: Int): Maybe<List<Group>>
    fun putGroups(locationId: Int, groups: List<Group>)
}
