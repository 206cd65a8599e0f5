package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.dataModels.BookingCost

/** One offered extension: its minutes and its price, null while unpriced or when not available. */
class ExtendedBookingCostInfo(var bookingCost: BookingCost?, val extendedMinutes: Int) {
    var loaded = false
}
