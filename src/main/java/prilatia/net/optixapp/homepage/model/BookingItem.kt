package prilatia.net.optixapp.homepage.model

import prilatia.net.optixapp.dataModels.BookingInfo

/** One of the member's bookings in the homepage bookings section. */
class BookingItem(val booking: BookingInfo)
