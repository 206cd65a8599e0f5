package prilatia.net.optixapp.user.model

/** Sent on the bus when the member checked in outside the home screen (e.g. from a notification). */
class CheckInEvent
