package prilatia.net.optixapp.bookings.model;

import prilatia.net.optixapp.type.BookingExperience;
import prilatia.net.optixapp.type.TimeSelectionType;

/** A kind of bookable resource (room, desk, ...) and how its times are chosen. */
public class ResourceType {
    private final String resourceTypeId;
    private final String name;
    private final TimeSelectionType timeSelectionType;
    private final Boolean hasNonspecificBookings;
    private final BookingExperience bookingExperience;

    public ResourceType(String resourceTypeId, String name, TimeSelectionType timeSelectionType,
                        Boolean hasNonspecificBookings, BookingExperience bookingExperience) {
        this.resourceTypeId = resourceTypeId;
        this.name = name;
        this.timeSelectionType = timeSelectionType;
        this.hasNonspecificBookings = hasNonspecificBookings;
        this.bookingExperience = bookingExperience;
    }

    public String getResourceTypeId() {
        return resourceTypeId;
    }

    public String getName() {
        return name;
    }

    public TimeSelectionType getTimeSelectionType() {
        return timeSelectionType;
    }

    /** True when a booking of this type takes any free resource of it rather than a chosen one. */
    public Boolean getHasNonspecificBookings() {
        return hasNonspecificBookings;
    }

    public BookingExperience getBookingExperience() {
        return bookingExperience;
    }
}
