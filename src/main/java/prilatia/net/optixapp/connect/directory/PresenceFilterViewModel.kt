/*
 * Loads a member list filtered by location ids, skill chips and a search string, and builds the
 * list of venue locations with the chosen ones marked. Filter state is read once from an optional
 * Bundle. Attaching a view shows loading and starts a member load for the saved ids. Both kinds of
 * load add their subscriptions to one CompositeDisposable. Each member load passes that disposable
 * to RxUtils.clear before adding its own subscription. Results reach the view only while it is
 * attached, since detaching sets it to null.
 */
package prilatia.net.optixapp.connect.directory

import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.feed.ui.LocationSelectionLifecycle
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.getOrSwitchTo
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class PresenceFilterViewModel(
    data: Bundle?,
    private val connectRepository: ConnectRepository,
    private val venueRepository: VenueRepository
) : PresenceFilterLifeCycle.ViewModel {

    private var disposable: CompositeDisposable = CompositeDisposable()
    private var view: PresenceFilterLifeCycle.View? = null
    /**
     * Missing keys fall back to empty values, so a null Bundle means no location ids, no chips and
     * no search text.
     */
    private val ids = data?.getIntegerArrayList("selected_location_ids")?: arrayListOf<Int>()
    private var givenChips = data?.getStringArrayList("current_chips")?: arrayListOf<String>()
    private var searchString = data?.getString("search_string", "")?: ""


    override fun onViewAttached(callback: Lifecycle.View) = callback.run {
        // The cast throws ClassCastException if the callback is not a
        // PresenceFilterLifeCycle.View.
        this@PresenceFilterViewModel.view = this as PresenceFilterLifeCycle.View
        this.showLoading()
        loadMembers(ids)
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        view = null
    }

    override fun getGivenChips(): ArrayList<String> {
        // Returns the same list instance, so changes made by the caller affect the skills sent in
        // the next load.
        return  givenChips
    }

    override fun loadMembers(locationIds: List<Int>) {
        RxUtils.clear(disposable)
        // The repository is asked to invalidate only when ids or chips are non-empty. With both
        // empty it gets false.
        disposable.add(connectRepository.listMembers(
            invalidate = if (locationIds.isEmpty() && givenChips.isEmpty()) false else true,
            saveCache = false,
            locationIds = locationIds,
            skills = givenChips
        )
            .map {
                // The match is case-sensitive and checks substrings of the name or email. For
                // example, "ann" matches "Joanna" but not "Ann Lee".
                if(searchString.isNotEmpty()){
                    it.filter{  member-> member.fullName.contains(searchString) || member.email.contains(searchString)}
                }else it
            }
            .subscribe(
                { view?.showListOfMembers(ArrayList(it)) },
                { view?.showErrorMessage(it) }
            ))
    }

    override fun getVenueLocations() {
        disposable.add(
            getLocationItems()
                .observeOnMain()
                .subscribe(
                    { view?.showLocationItems(it) },
                    { view?.showErrorMessage(it) }
                )
        )
    }

    // Falls back to the currently selected venue location when no ids were passed in
    private fun getLocationItems(): Flowable<List<LocationSelectionLifecycle.VenueLocationItem>> {
        // zipWith pairs the id list with the location list. With ids [3] and locations 1 and 3,
        // only location 3 is marked selected.
        return Flowable.just(Optional.of(ids))
            .getOrSwitchTo(
                venueRepository.getSelectedLocationId().map { listOf(it) }
            )
            .zipWith(venueRepository.getLocations(false),
                        BiFunction { ids: List<Int>, locations: List<VenueLocation> ->
                            locations.mapTo(arrayListOf()) { location ->
                                LocationSelectionLifecycle.VenueLocationItem(
                                    location.locationId,
                                    location.name,
                                    ids.find { id -> id == location.locationId } != null
                                )
                            }
                        }
            )
    }

}
