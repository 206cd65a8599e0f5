/*
 * Lists the venues or locations a member can pick and handles the pick, either switching the
 * active location or the whole venue. getVenueInfo asks the venue repository for the current
 * venue, then builds one item per venue when the repository reports a network, or a single item
 * for the current venue otherwise, and hands the list to the attached view. selectedVenueLocation
 * compares the chosen venue with the current one. A different venue goes through switchVenue,
 * which changes the repository's venue id, refreshes member status and rolls the id back on
 * non-membership or failure. All subscriptions share one CompositeDisposable that is cleared on
 * detach.
 */
package prilatia.net.optixapp.venue.venueLocation

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class VenueLocationSelectionViewModel(private val app: PrilatiaApplication,
                                      val venueRepository: VenueRepository,
                                      val userRepository: UserRepository,
                                      val authManager: AuthManager) : VenueLocationSelectionLifecycle.ViewModel {

    /**
     * Set only between onViewAttached and onViewDetached; every UI call goes through ?. so results
     * arriving after detach are dropped silently.
     */
    private var view: VenueLocationSelectionLifecycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * Last list handed to the view by getVenueInfo, replaced as a whole on each successful load.
     */
    private var locationItems = ArrayList<NetworkItem>()

    // -------------------------------------------------------------------------------
    // VIEW LIFECYCLE
    // -------------------------------------------------------------------------------

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view does not implement this screen's
        // View interface.
        this.view = callback as VenueLocationSelectionLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        // clear() cancels pending requests but, unlike dispose(), leaves the container usable, so
        // a reattached view can start new loads.
        disposable.clear()
    }

    // -------------------------------------------------------------------------------
    // Venue List Retrieval
    // -------------------------------------------------------------------------------
    override fun getVenueInfo() {
        view?.showRefreshing(true, false)

        disposable.add(venueRepository.getVenue(false)
                .flatMap {
                    // A network yields one item per venue; otherwise the list holds only the
                    // current venue with its locations.
                    if (venueRepository.isNetwork) {
                        getVenueNetwork()
                    } else {
                        getVenueLocation(it, false)
                    }
                }
                .withDefaultThreading()
                .subscribe({
                    view?.showRefreshing(false, false)
                    locationItems = it

                    view?.showVenueLocationsList(it)
                }, { handleErrors(it) })
        )
    }

    /**
     * A venue id equal to the current venue's means only the location changes; any other id
     * triggers a full venue switch before the view is told.
     */
    override fun selectedVenueLocation(venueId: Int, locationId: Int) {

        disposable.add(venueRepository.getVenue(false)
                .subscribe({
                            if (it.venueId == venueId) {
                                AmplitudeAnalytics.trackEvent(app, "Venue Location Selection Screen - Switch Location")
                                view?.locationSelected(venueId, locationId)
                            } else {
                                AmplitudeAnalytics.trackEvent(app, "Venue Location Selection Screen - Switch Venue")
                                switchVenue(venueId, locationId)
                            }
                        },
                        { handleErrors(it) }
                )

        )
    }

    private fun switchVenue(venueId: Int, locationId: Int) {
        val status = LoginUserStatus()
        // Kept so the switch can be undone: it is restored when the user is not a valid member of
        // the new organization or when any step of the chain fails.
        val previousVenueId = venueRepository.venueId
        // The new id is in place before the user status lookup is started.
        venueRepository.venueId = venueId

        view?.showRefreshing(true, true)

        disposable.add(userRepository.getUser()
                .flatMap {
                    val email = it.get()?.email
                    // A user without an email is looked up with an empty string.
                    userRepository.getUserStatusByEmail(status, email ?: "")
                }
                .flatMap {
                    // Member id and status are updated from the returned status before the
                    // membership check below.
                    overrideMemberId(it)

                    // not a member of the new venue's organization: restore the previous venue
                    if (it.userStatus?.isValidOrganizationMember() == false) {
                        venueRepository.venueId = previousVenueId
                    }

                    // Runs in both cases, so after a rollback it reloads the previous venue's full
                    // info.
                    venueRepository.getFullVenueInfo(true)
                }
                .withDefaultThreading()
                .subscribe(
                        {
                            view?.showRefreshing(false, false)
                            // Tells the view only if the id was not rolled back: switching from
                            // venue 3 to 7 as a non-member resets the id to 3, so 3 != 7 and only
                            // the refresh indicator stops.
                            if (venueRepository.venueId == venueId) {
                                view?.locationSelected(venueId, locationId)
                            }
                        },
                        {
                            venueRepository.venueId = previousVenueId
                            handleErrors(it)
                        }
                )
        )
    }



//--------------------------------------------------------------------------------
// VENUE NETWORK RETRIEVAL
//--------------------------------------------------------------------------------

    private fun getVenueNetwork(): Flowable<ArrayList<NetworkItem>> {

        return venueRepository.getVenueNetwork()
                .map {

                    var items = ArrayList<NetworkItem>()

                    // Venue infos without a venue are skipped.
                    for (venueInfo in it.venueInfos) {

                        venueInfo.venue?.let { venue ->
                            var isSelected: Boolean = false

                            // Marks the venue selected when any of its locations matches the
                            // stored selected location id; a missing selection compares against
                            // -1, and the loop stops at the first match.
                            for (location in venueInfo.locations) {
                                if (!isSelected) {
                                    isSelected = location.locationId == (VenueLocation.getSelectedVenueLocation(app)?.locationId ?: -1)
                                } else {
                                    break
                                }
                            }

                            items.add(NetworkItem(venue, venueInfo.locations, isSelected))

                        }
                    }

                    items
                }.toFlowable()
    }

    private fun getVenueLocation(venue: Venue, cacheOnly: Boolean): Flowable<ArrayList<NetworkItem>> {

        // Both branches wrap the current venue and its locations in a one-item list flagged as
        // selected; they differ only in whether locations come from the cache alone or from
        // getLocations(true).
        if (cacheOnly) {
            return venueRepository.getLocationsFromCacheOnly()
                    .map {
                        var items = ArrayList<NetworkItem>()
                        items.add(NetworkItem(venue, it, true))
                        items
                    }

        } else {
            return venueRepository.getLocations(true)
                    .map {
                        var items = ArrayList<NetworkItem>()
                        items.add(NetworkItem(venue, it, true))
                        items
                    }
        }
    }

//--------------------------------------------------------------------------------
// OTHER
//--------------------------------------------------------------------------------

    private fun overrideMemberId(loginUserStatus: LoginUserStatus?) {
        val memberId = loginUserStatus?.userStatus?.memberId ?: -1
        val memberStatus = loginUserStatus?.userStatus?.memberStatus ?: Member.MemberStatus.UNKNOWN_MEMBER

        // overriding memberId and memberStatus with values based on new venue

        if (authManager.memberId() > -1 && memberId > -1) {
            authManager.setMemberId(memberId, memberStatus)
        }
    }

    private fun handleErrors(t: Throwable) {
        // API failures show their own code and detail; any other throwable is shown with code -999
        // and a generic message.
        if (t is ApiRequestException) {
            view?.showError(t.code, "Error on obtaining host information.", t.detail)
        } else {
            view?.showError(-999, "Error on obtaining host information.", "Error occurred while refreshing location profile")
        }
        // Every error path ends here, so the refresh indicator always stops.
        view?.showRefreshing(false, false)
    }


    /**
     * One venue with its locations and whether that venue holds the currently selected location.
     */
    class NetworkItem(val venue: Venue, var venueLocations: List<VenueLocation>, var isSelectedNetwork: Boolean)

}
