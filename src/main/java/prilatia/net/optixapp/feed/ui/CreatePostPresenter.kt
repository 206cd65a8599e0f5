/*
 * Drives the new-post screen: when a view attaches, it loads the user's profile picture and the
 * venue locations the post can target. submit() sends the trimmed message, the chosen location ids
 * and the photo to the feed repository. All subscriptions go into one CompositeDisposable that is
 * cleared on detach, and results reach whichever view is attached at that moment. The posting flag
 * blocks repeated submits while a request runs, and only a failure clears it, so after a success
 * further submits do nothing.
 */
package prilatia.net.optixapp.feed.ui

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.feed.FeedRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.getOrSwitchTo
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository

class CreatePostPresenter(
    private val app: PrilatiaApplication,
    private val userRepo: UserRepository,
    private val venueRepo: VenueRepository,
    private val feedRepo: FeedRepository,
    override var message: String? = null,
    override var selectedLocationIds: IntArray? = null,
    override var photo: String? = null
) : CreatePostLifecycle.Presenter {
    private var view: CreatePostLifecycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * Set to true when a request starts and reset only in the error handler.
     */
    private var posting = false

    override fun onViewAttached(callback: Lifecycle.View) {
        // Any view that is not a CreatePostLifecycle.View fails here with a ClassCastException.
        this.view = callback as CreatePostLifecycle.View
        loadPicture()
        loadLocations()
    }

    override fun onViewDetached() {
        // clear() disposes the running subscriptions so no callback reaches a detached view, and
        // it leaves the container usable for the next attach.
        disposable.clear()
        this.view = null
    }

    override fun submit() {
        if (posting) return

        // A null or whitespace-only message becomes empty and is rejected before any analytics or
        // network call.
        val message = message?.trim() ?: ""
        if (message.isEmpty()) {
            view?.postContentEmpty()
            return
        }

        AmplitudeAnalytics.trackEvent(app, "Community Feed New Post Screen")

        posting = true
        disposable.add(
            feedRepo.createPost(message, selectedLocationIds, photo)
                .observeOnMain()
                .logErrors()
                .subscribe({
                    view?.showLoading(false, false)
                    view?.onPostCreated()
                }, {
                    view?.showLoading(false, false)
                    posting = false
                    view?.showError(it)
                    (it as? ApiRequestException)?.let {
                        AmplitudeAnalytics.trackError(
                            app,
                            "Community Feed New Post - Post failed",
                            it.code,
                            it.errorMessage,
                            it.detail
                        )
                    }
                })
        )

        // Loading is shown after the request is subscribed, and both callbacks hide it again.
        view?.showLoading(true, false)
    }

    private fun loadPicture() {
        disposable.add(
            userRepo.getUser()
                .observeOnMain()
                .subscribe({ optionalUser ->
                    view?.showProfilePicture(optionalUser.getOrThrow().imageLgPath)
                }, {})
        )
    }

    private fun loadLocations() {
        disposable.add(
            getLocations()
                .observeOnMain()
                .subscribe({ locationSelection ->
                    view?.showVenueLocations(locationSelection)
                }, {})
        )
    }

    private fun getLocations(): Flowable<CreatePostLifecycle.LocationSelection> {
        // Uses the stored ids, or through getOrSwitchTo the repository's selected id as a
        // one-element array. The result is written back to selectedLocationIds and zipped with the
        // location list.
        return Flowable.just(Optional.of(selectedLocationIds))
            .getOrSwitchTo(venueRepo.getSelectedLocationId()
                .map { arrayOf(it).toIntArray() })
            .doOnNext { selectedLocationIds = it }
            .zipWith(venueRepo.getLocations(false)) { selectedLocationIds, locations ->
                if (locations.size <= 1) {
                    // With zero or one location there is nothing to choose, so an empty selection
                    // is sent.
                    CreatePostLifecycle.LocationSelection()
                } else {
                    // Keeps the locations whose id is among the selected ids. For example, three
                    // locations with ids [2] matching one of them give a one-item selection with
                    // the flag false, while ids covering all three set it to true.
                    val selection =
                        locations.filter { loc -> selectedLocationIds.find { sel -> sel == loc.locationId } != null }

                    CreatePostLifecycle.LocationSelection(
                        selection,
                        locations.size == selection.size
                    )
                }
            }
    }
}
