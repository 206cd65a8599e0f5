package prilatia.net.optixapp.api

/** The booking side of the REST API. */
class APIBookingService {
    /** The kinds of resource a member's bookings are listed by. */
    enum class MyBookingsCategory {
        DESK,
        ROOM
    }
}
