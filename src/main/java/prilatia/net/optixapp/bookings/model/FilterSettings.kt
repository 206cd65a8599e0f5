/*
 * Holds the booking-filter values the user picked, as lists: capacities, quantities, hourly prices
 * that may be null, amenities and weekly time windows.
 */
package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.fragment.TimeWithinWeekDaysFragment

data class FilterSettings(
    val capacity: List<Int>,
    val quantity: List<Int>,
    val priceHour: List<Double?>,
    val amenities: List<Amenity>,
    val timeSlots: List<TimeWithinWeekDaysFragment>,
    val timeWithinWeekDay: List<TimeWithinWeekDaysFragment>
)
