package prilatia.net.optixapp.feed.service

import android.content.Context
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.rx.logErrors

/** Downloads the newest page of the selected location's feed into the feed cache, in the background. */
class FeedListDownloaderService {
    companion object {
        fun sync(context: Context) {
            val component = PrilatiaApplication.appComponent(context)
            val feedRepository = component.feedRepository()
            component.venueRepository().selectedLocationId.firstElement().toFlowable()
                .flatMap { locationId -> feedRepository.getFeeds(locationId).flatMap { feedRepository.saveCachedFeeds(locationId, it) } }
                .logErrors()
                .subscribe({}, {})
        }
    }
}
