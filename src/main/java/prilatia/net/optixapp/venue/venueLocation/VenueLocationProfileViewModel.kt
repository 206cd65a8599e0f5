/*
 * Loads in two steps tracked in one CompositeDisposable: the location request and, after it
 * succeeds, the host detail request. Every callback goes through the nullable view, so results
 * arriving after onViewDetached go nowhere, and detaching also clears both requests. Calling
 * getVenueLocation before onViewAttached still sends the request, but nothing is shown.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.content.Intent
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The profile of the location whose id the intent carries ("location_id"): the location as the
 * server has it, then its host's profile (none when there is no host or it can't be read, e.g.
 * signed out).
 */
class VenueLocationProfileViewModel(
    app: PrilatiaApplication,
    intent: Intent,
    private val venueRepository: VenueRepository,
    private val userRepository: UserRepository
) : VenueLocationProfileLifecycle.ViewModel {

    /**
     * -1 when the intent has no id; the server call is still made with that value.
     */
    private val locationId = intent.getIntExtra("location_id", -1)
    private val disposable = CompositeDisposable()
    private var view: VenueLocationProfileLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException for a view of any other kind.
        view = callback as VenueLocationProfileLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun getVenueLocation() {
        view?.showRefreshing(true, false)
        disposable.add(venueRepository.getVenueLocationFromServer(locationId)
            .subscribe({ location ->
                view?.showRefreshing(false, false)
                view?.buildInitialLayout(location)
                val host = location.host
                if (host == null) {
                    // With no host, the profile is still completed, with null details.
                    view?.buildHostDetailLayout(location, null)
                } else {
                    disposable.add(userRepository.getUserDetail(host.userId)
                        .subscribe({ view?.buildHostDetailLayout(location, it) }, { view?.buildHostDetailLayout(location, null) }))
                }
            }, {
                val error = ApiRequestException.genericErrorMessage(it)
                view?.showRefreshing(false, false)
                view?.showError(error.code, error.errorMessage, error.detail)
            }))
    }
}
