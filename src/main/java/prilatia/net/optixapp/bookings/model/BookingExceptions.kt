package prilatia.net.optixapp.bookings.model

/** The booking spec asked for is no longer planned (it was left too long, or the app restarted). */
class BookingSpecExpiredException : IllegalStateException("The booking spec has expired.")
