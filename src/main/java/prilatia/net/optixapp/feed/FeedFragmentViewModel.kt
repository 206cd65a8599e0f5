/*
 * Drives the feed screen: it loads the selected location's posts, puts a create-post header in
 * front when the post_to_feed feature is on, pre-downloads the first images and passes the list to
 * the attached view. onViewAttached stores the view and subscribes to the event bus, and
 * onViewDetached clears every subscription in the shared CompositeDisposable. The
 * initialRefreshShown flag decides whether placeholder items appear before the first real load.
 */
package prilatia.net.optixapp.feed

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import prilatia.net.optixapp.Features
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.model.BookingExtendedEvent
import prilatia.net.optixapp.feed.model.CreatePostFeedItem
import prilatia.net.optixapp.feed.model.EmptyFeedItem
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.LoadingFeedItem
import prilatia.net.optixapp.feed.model.MessageFeedItem
import prilatia.net.optixapp.feed.service.FeedListDownloaderService
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import timber.log.Timber

class FeedFragmentViewModel @Inject constructor(private val venueRepository: VenueRepository,
                                                private val userRepository: UserRepository,
                                                private val feedRepository: FeedRepository,
                                                private val app: PrilatiaApplication,
                                                disableInitialLoading: Boolean)
    : FeedFragmentLifecycle.ViewModel {
    companion object {
        const val NUMBER_OF_LOADING_ITEMS = 3
    }

    private fun getSelectedVenueLocationId(): Int {
        // Blocks the calling thread until the repository emits its first location id, then narrows
        // it to Int; each call waits again.
        return venueRepository.getSelectedLocationId().blockingFirst().toInt()
    }


    private var view: FeedFragmentLifecycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * True skips the loading placeholders on attach; refreshFeed sets it to true on success or
     * error, and only showLoadingFeeds sets it back to false.
     */
    private var initialRefreshShown = disableInitialLoading

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as FeedFragmentLifecycle.View
        subscribeOnDataChanges()
        if (initialRefreshShown) {
            // On a re-attach, a list that is scrolled away from the top with the create-post item
            // off screen is left as it is, so the user keeps their position.
            if (callback.getCurrentFeedPosition() != 0 && !callback.checkIfPostFeedIsVisible()) {
                return
            }
            refreshFeed(0)
        } else {
            // On first attach without disableInitialLoading, placeholders are shown now and the
            // real feed arrives one second later.
            showLoadingFeeds()
        }
    }

    override fun onViewDetached() {
        disposable.clear()
        this.view = null
    }

    private fun subscribeOnDataChanges() {
        disposable.add(RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    when (data) {
                        is BookingExtendedEvent -> {
                            // A booking extension reloads the feed at once; passing false leaves
                            // the full-screen refresh indicator untouched.
                            refreshFeed(0, false)
                        }
                    }
                }))
    }

    private fun feedItems(lastItem: FeedItem? = null): Flowable<List<FeedItem>> {
        // lastItem's created value is the paging cursor; refreshFeed passes null, so no cursor is
        // used there.
        return feedRepository.getFeeds(getSelectedVenueLocationId(), lastItem?.created)
                .observeOnMain()
    }

    private fun getLoadingFeedItems(): Flowable<List<FeedItem>> {
        return Single.just(LoadingFeedItem.generateLoadingItems()).toFlowable()
    }

    private fun getCreatePostFeedItem(): Flowable<FeedItem> {
        // With the feature on, each user emission becomes a header carrying the large avatar path;
        // getOrThrow turns a failed user result into an error, which then becomes an
        // EmptyFeedItem.
        return if (Features.with(app).hasFeature("feature.post_to_feed")) {
            userRepository.getUser()
                    .map<FeedItem>({ CreatePostFeedItem(it.getOrThrow().imageLgPath) })
                    // Just don't show the create post if an error has been received
                    .onErrorReturnItem(EmptyFeedItem())
        } else {
            Flowable.just(EmptyFeedItem())
        }
    }

    override fun showLoadingFeeds() {
        initialRefreshShown = false
        disposable.add(getLoadingFeedItems()
                .withDefaultThreading()
                .logErrors()
                .subscribe ({
                    result ->
                    view?.showLoadingFeedItems(result)
                    // Starts the real load one second after the placeholders are drawn.
                    refreshFeed(1)
                }, {
                    // On error the placeholder list is emptied and no real load is started.
                    view?.showLoadingFeedItems(ArrayList())
                })
        )
    }

    override fun refreshFeed(delayTimeInSeconds: Long, hideLoadingScreen: Boolean) {
        // Assembles the list, waits delayTimeInSeconds before subscribing, then downloads images
        // for the first two items before anything reaches the view.
        disposable.add(constructFeed(feedItems(), getCreatePostFeedItem())
                .delaySubscription(delayTimeInSeconds, TimeUnit.SECONDS)
                .withPreCachedImages(app, 2)
                .withDefaultThreading()
                .logErrors()
                .subscribe ({
                    result ->
                    if (hideLoadingScreen) {
                        view?.showFullScreenRefresh(false)
                    }
                    // initialRefreshShown is passed before it is set below, so the view learns
                    // whether this is the first real load after placeholders (false) or a later
                    // one (true).
                    view?.showFeedItems(result, initialRefreshShown)
                    // Setting this means the loading items should never be loaded again
                    initialRefreshShown = true
                    // Records the last-seen time in whole seconds for this location and venue,
                    // marks the latest feed as seen, then starts the background feed sync.
                    val seconds = System.currentTimeMillis() / 1000
                    PersistenceUtil.setLastSeenFeedDateForLocation(app,
                            seconds, getSelectedVenueLocationId(), venueRepository.getVenueId())
                    PersistenceUtil.setHaveSeenLatestFeed(app, getSelectedVenueLocationId(),
                            venueRepository.getVenueId(), true)
                    FeedListDownloaderService.sync(app)
                }, { error ->
                    if (hideLoadingScreen) {
                        view?.showFullScreenRefresh(false)
                    }
                    view?.showError(error)
                    // Setting this means the loading items should never be loaded again
                    initialRefreshShown = true
                })

        )
    }

    override fun loadMoreFeedItems(lastShownItem: FeedItem?) {
        // This is pagination, so the result is appended rather than replacing the list, and errors
        // are only logged.
        disposable.add(feedItems(lastShownItem)
                .withDefaultThreading()
                .subscribe({ result ->
                    view?.addFeedItems(result)
                }, { error ->
                    Timber.e(error)
                })
        )
    }

    private fun constructFeed(feedObservable: Flowable<List<FeedItem>>, singleFeedItem: Flowable<FeedItem>)
            : Flowable<List<FeedItem>> {
        // zip pairs the n-th header with the n-th feed list, so it emits only as many lists as the
        // shorter source. For example, a CreatePostFeedItem plus a 10-post list gives 11 items
        // with the header at index 0, while an EmptyFeedItem lets the 10 posts through as they
        // are.
        return Flowable.zip(singleFeedItem, feedObservable,
                BiFunction<FeedItem, List<FeedItem>, List<FeedItem>>
                { venueInfoItem, feedItems ->
                    when (venueInfoItem) {
                        is EmptyFeedItem -> feedItems
                        else -> arrayListOf(venueInfoItem).apply { addAll(feedItems) } }
                }
        )
    }

    override fun likeFeed(position: Int, postId: Int) {
        // The outcome is only logged by logErrors; the view is not updated here.
        disposable.add(feedRepository.likeFeed(postId)
                .withDefaultThreading()
                .logErrors()
                .subscribe(
                        { /* if succeeds do nothing */ },
                        { /* if failed do nothing */ }))
    }

    override fun unlikeFeed(position: Int, postId: Int) {
        disposable.add(feedRepository.unlikeFeed(postId)
                .withDefaultThreading()
                .logErrors()
                .subscribe(
                        { /* if succeed do nothing */ },
                        { /* if failed do nothing */ }))
    }

    override fun deletePost(position: Int, item: MessageFeedItem) {
        view?.showFullScreenRefresh(true)
        disposable.add(feedRepository.deletePost(item)
                .observeOnMain()
                .subscribe({
                    view?.onPostDeleted(position)
                    view?.showFullScreenRefresh(false)
                }, { error ->
                    view?.showError(error)
                    view?.showFullScreenRefresh(false)
                })
        )
    }

    override fun saveCachedFeed(feeds: List<FeedItem>) {
        // Stores the shown list under the current location id; the outcome is not acted on beyond
        // logErrors.
        disposable.add(feedRepository.saveCachedFeeds(getSelectedVenueLocationId(), feeds)
                .withDefaultThreading()
                .logErrors()
                .subscribe({
                    /* Do nothing */
                },
                { error -> /* Do nothing */
                })
        )
    }
}
