/*
 * On attach it requests the resource by the id read from the intent and hands the resource to the
 * view; favourite changes go through the user repository. Both requests share one
 * CompositeDisposable, which detaching clears, and the view reference is then nulled so nothing
 * reaches a detached screen.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Intent
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.dataModels.Resource
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/** Loads the resource named in the intent from the server and changes whether it is a favourite. */
class ResourceDetailsViewModel(
        intent: Intent,
        private val venueRepository: VenueRepository,
        private val userRepository: UserRepository,
        private val bookingsRepository: BookingsRepository
) : ResourceDetailsLifecycle.ViewModel {

    /**
     * -1 when the intent carries no id.
     */
    private val resourceId = intent.getIntExtra(ResourceDetailsActivity.EXTRA_RESOURCE_DETAIL_RESOURCE_ID, -1)
    private val disposable = CompositeDisposable()
    private var view: ResourceDetailsLifecycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the attached view is not a ResourceDetailsLifecycle.View.
        view = callback as ResourceDetailsLifecycle.View
        disposable.add(venueRepository.getResourceFromServer(resourceId)
                .withDefaultThreading()
                .subscribe({ resource ->
                    resource.get()?.let { view?.showResourceDetail(Resource(it)) }
                }, { view?.showError(it, null) }))
    }

    override fun onViewDetached() {
        // clear disposes the pending requests but leaves the container usable for a later attach.
        disposable.clear()
        view = null
    }

    /** A changed favourite also changes the cached availability lists, so they are dropped. */
    override fun favoriteResource(favorite: Boolean) {
        disposable.add(userRepository.setResourceFavorite(resourceId, favorite)
                .subscribe({
                    bookingsRepository.invalidateMemory()
                    view?.favoriteSuccess(resourceId)
                }, { view?.favoriteFailed() }))
    }
}
