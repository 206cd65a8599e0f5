package prilatia.net.optixapp.venue.venueLocation

import com.google.gson.annotations.SerializedName

/** One picture of a location, in its sizes. */
class Gallery(@SerializedName("image") val imageUrl: ImageUrl?) {
    class ImageUrl(@SerializedName("large") val large: String?, @SerializedName("thumb") val thumb: String?)
}
