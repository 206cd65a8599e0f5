/*
 * Downloads a venue's logo on a new thread and hands the same venue back on the main thread,
 * whether or not a download happens. The URL comes from the app config logo first, then from the
 * venue's own logo URL. When neither exists, the exception thrown in map is caught by
 * onErrorReturn.
 */
package prilatia.net.optixapp.utilities.rx

import android.net.Uri
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.utilities.asHttpUrl
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.venue.VenueManager

class VenueLogoDownloader constructor(app: PrilatiaApplication,
                                      private val venueManager: VenueManager,
                                      private val venue: Venue) : ImageDownloader(app) {

    fun downloadVenueLogoImage(): Flowable<Venue> {
        return Flowable.just(venue)
                .subscribeOn(Schedulers.newThread())
                .map { it -> it.appConfig?.logoUrl.asHttpUrl() ?: it.logoImageUrl.asHttpUrl() ?: throw IllegalArgumentException() }
                .filter { it.isHttpUrl() }
                .filter { venueManager.getVenueLogoImageDirectoryUri() == Uri.EMPTY || missingFile(FILE_NAME_PREFIX + createFileNameFromUrl(it)) }
                .flatMap { downloadFile(it, FILE_NAME_PREFIX + createFileNameFromUrl(it), 640) }
                .doOnNext { venueManager.setVenueLogoImageDirectoryUri(it) }
                .map { venue }
                .onErrorReturn { venue }
                .defaultIfEmpty(venue)
                .observeOn(AndroidSchedulers.mainThread())
    }
}
