package prilatia.net.optixapp.bookings

import android.content.Context
import prilatia.net.optixapp.Specialities

/** How a booking's cost is shown. */
object BookingCostUtil {
    /** The venue can keep what a booking is paid with off the confirmation. */
    @JvmStatic
    fun hideBookingCostAdapter(context: Context): Boolean = Specialities.with(context).isSpecialityEnabled("speciality.hide_booking_cost")
}
