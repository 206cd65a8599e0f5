package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.type.TimeUnit

/** The booking spec asked for is no longer planned (it was left too long, or the app restarted). */
class BookingSpecExpiredException : RuntimeException("The booking spec has expired.")

/** The scheduler's day has no bookable time left. */
class BookingOffVenueHoursException : RuntimeException("No bookable time is left on this day.")

/** The resource is not open on the scheduler's day. */
class WorkspaceClosedException : RuntimeException("The resource is closed on this day.")

/** The scheduler's day is further ahead than the resource can be booked (maxAdvanced in maxAdvancedUnit). */
class MaxAdvancedBookingException(message: String, val maxAdvanced: Int, val maxAdvancedUnit: TimeUnit) : RuntimeException(message)

/** The scheduler's day is sooner than the resource can be booked (minAdvanced in minAdvancedUnit). */
class MinAdvancedBookingException(message: String, val minAdvanced: Int, val minAdvancedUnit: TimeUnit) : RuntimeException(message)
