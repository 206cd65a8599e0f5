/*
 * Adds a Flowable operator that runs the logo download for each venue, plus the file-naming helper
 * the download relies on.
 */
@file:JvmName("VenueLogoDownloaderKt")

package prilatia.net.optixapp.utilities.rx

import io.reactivex.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.venue.VenueManager

const val FILE_NAME_PREFIX = "asset_venue_logo_"

fun Flowable<Venue>.downloadVenueLogoImage(app: PrilatiaApplication, venueManager: VenueManager): Flowable<Venue> {
    return flatMap { venue -> VenueLogoDownloader(app, venueManager, venue).downloadVenueLogoImage() }
}

/**
 * Takes the text after the last slash and strips a .png, .jpg or .jpeg extension. For example,
 * img/logo.png gives logo, while img/logo.gif gives logo.gif. With no slash, lastIndexOf returns
 * -1 and the name starts at index 0.
 */
fun createFileNameFromUrl(url: String): String {
    val startIndex = url.lastIndexOf("/")
    var endIndex = url.length
    if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg")) {
        endIndex = url.lastIndexOf(".")
    }
    return url.substring(startIndex + 1, endIndex)
}
