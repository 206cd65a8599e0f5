package prilatia.net.optixapp.utilities;

/** The events that travel on the app's bus (RxBus). */
public class Events {

    /** An error to show on the start screen; fromDeeplinking tells that a link led to it. */
    public static class ErrorEvent {
        public final String title;
        public final String subTitle;
        public final int code;
        public final boolean fromDeeplinking;

        public ErrorEvent(String title, String subTitle, int code, boolean fromDeeplinking) {
            this.title = title;
            this.subTitle = subTitle;
            this.code = code;
            this.fromDeeplinking = fromDeeplinking;
        }
    }

    /** A link asks for another organisation or location, then to open a booking or check in. */
    public static class SwitchVenueOrLocationEvent {
        public final int deeplinkSwitchingVenueId;
        public final int deeplinkSwitchingLocationId;
        public final boolean openDeepLink;
        public final boolean openCheckIn;
        public final int openResourceId;

        public SwitchVenueOrLocationEvent(int venueId, int locationId, boolean openDeepLink, boolean isCheckIn,
                                          int bookingId) {
            this.deeplinkSwitchingVenueId = venueId;
            this.deeplinkSwitchingLocationId = locationId;
            this.openDeepLink = openDeepLink;
            this.openCheckIn = isCheckIn;
            this.openResourceId = bookingId;
        }
    }

    /** The member's status on the server no longer lets them in. */
    public static class InvalidMemberStatus {
    }

    /** A chat message arrived. */
    public static class ChatMessage {
    }

    /** A picked image finished uploading. */
    public static class ImageUploadedEvent {
    }
}
