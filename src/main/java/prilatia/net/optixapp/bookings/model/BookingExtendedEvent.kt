package prilatia.net.optixapp.bookings.model

/** Sent on RxBus when a booking has been extended. */
class BookingExtendedEvent
