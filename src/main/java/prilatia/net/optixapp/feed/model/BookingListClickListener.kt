package prilatia.net.optixapp.feed.model

/** Listens to taps on a list's rows; the map's location cards hold one. */
interface BookingListClickListener
