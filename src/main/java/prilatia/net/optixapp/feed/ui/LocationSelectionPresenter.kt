/*
 * Builds the list of venue locations for a selection screen and marks which are selected, using
 * ids from the intent's "selected_location_ids" extra, combined through getOrSwitchTo with the
 * repository's selected location id. The list goes to the view from onViewAttached until
 * onViewDetached.
 */
package prilatia.net.optixapp.feed.ui

import android.content.Intent

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.getOrSwitchTo
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class LocationSelectionPresenter(
    data: Intent?,
    private val venueRepo: VenueRepository
) : LocationSelectionLifecycle.Presenter {
    private var view: LocationSelectionLifecycle.View? = null
    /**
     * Null when the intent or the extra is missing.
     */
    private val ids: IntArray? = data?.getIntegerArrayListExtra("selected_location_ids")?.toIntArray()
    private val disposable = CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as LocationSelectionLifecycle.View
        // Results and errors go through view?, so any that arrive after detaching are dropped.
        disposable.add(getLocationItems()
            .observeOnMain()
            .subscribe({ items ->
                view?.showLocationItems(items)
            }, { throwable ->
                view?.showError(throwable)
            }))
    }

    override fun onViewDetached() {
        // Unlike dispose, clear leaves the container usable, so a later onViewAttached can add a
        // new subscription.
        disposable.clear()
        view = null
    }

    private fun getLocationItems(): Flowable<List<LocationSelectionLifecycle.VenueLocationItem>> {
        val defaultIds = Flowable.just(Optional.of(ids))
        val selectedId = venueRepo.selectedLocationId
            .map { intArrayOf(it) }
        return defaultIds.getOrSwitchTo(selectedId)
            .zipWith(venueRepo.getLocations(false), BiFunction { selectedIds: IntArray, locations: List<VenueLocation> ->
                locations.mapTo(arrayListOf()) { location ->
                    LocationSelectionLifecycle.VenueLocationItem(
                        location.locationId,
                        location.name,
                        selectedIds.find { it == location.locationId } != null
                    )
                }
            })
    }
}
