package prilatia.net.optixapp.user

import io.reactivex.Flowable
import org.reactivestreams.Publisher
import prilatia.net.optixapp.teams.model.Organization

/** What the device keeps of the user's data between runs. */
interface UserLocalDataStore {
    /** The team as last saved; nothing when it never was. */
    fun getOrganization(teamId: Int): Flowable<Organization>

    /** Saves the team, then emits it. */
    fun saveOrganization(organization: Organization): Publisher<Organization>
}
