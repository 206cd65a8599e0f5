package prilatia.net.optixapp.dataModels

/** One image of a resource in its sizes. */
data class Image(
        val thumb: String?,
        val small: String?,
        val medium: String?,
        val large: String?,
        val original: String?
)
