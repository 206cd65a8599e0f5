package prilatia.net.optixapp.utilities

/** The events that travel on the app's bus (RxBus). */
class Events {

    /** An error to show on the start screen; fromDeeplinking tells that a link led to it. */
    class ErrorEvent(val title: String?, val subTitle: String?, val code: Int, val fromDeeplinking: Boolean)

    /** A link asks for another organisation or location, then to open a booking or check in. */
    class SwitchVenueOrLocationEvent(
        val deeplinkSwitchingVenueId: Int,
        val deeplinkSwitchingLocationId: Int,
        val openDeepLink: Boolean,
        isCheckIn: Boolean,
        bookingId: Int
    ) {
        val openCheckIn: Boolean = isCheckIn
        val openResourceId: Int = bookingId
    }

    /** The member's status on the server no longer lets them in. */
    class InvalidMemberStatus

    /** A chat message arrived. */
    class ChatMessage

    /** A picked image finished uploading. */
    class ImageUploadedEvent
}
