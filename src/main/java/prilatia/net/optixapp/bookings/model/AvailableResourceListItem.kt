package prilatia.net.optixapp.bookings.model

/** A resource as a row of the resource list. */
data class AvailableResourceListItem(
    val availability: ResourceAvailability,
    val isSelected: Boolean,
    val isFavorite: Boolean
)
