package prilatia.net.optixapp.geolocation.events

/** Sent on RxBus after a presence report has been handled. */
class PresenceReportEvent
