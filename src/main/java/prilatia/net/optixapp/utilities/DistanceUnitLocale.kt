/*
 * Picks imperial or metric distance units from a locale's country code, with imperial for fewer
 * countries than AreaUnitLocale uses. Converts between kilometres, miles, feet and metres by fixed
 * factors.
 */
package prilatia.net.optixapp.utilities

import java.util.Locale

class DistanceUnitLocale(private val systemLocale: Locale) {

    companion object {
        const val LOCALE_METRIC:Byte = 0;
        const val LOCALE_IMPERIAL:Byte =1;
        fun getDefault() = DistanceUnitLocale(Locale.getDefault())
        const val KM_IN_MILE = 1.60934f
        const val MILE_IN_KM = 0.621371f
        const val FEET_IN_METER = 3.28084f
        const val FEET_IN_MILE = 5280.0f
    }

    val distanceUnitLocale: Byte get() {
        // Only these three codes give imperial; any other or empty code gives metric.
        when (systemLocale.country) {
            "US",
            "MM",
            "LR" -> return LOCALE_IMPERIAL
        }
        return LOCALE_METRIC
    }

    /** converts km to mile */
    fun kmToMile(km: Float): Float {
        // Example: 10 km × 0.621371 = 6.21371 miles.
        return km * MILE_IN_KM
    }

    fun mileToKm(mile: Float): Float {
        return mile * KM_IN_MILE
    }

    /** converts feet to mile */
    fun feetToMiles(feet: Float): Float {
        // Example: 5280 feet gives 1 mile.
        return feet / FEET_IN_MILE
    }

    /** converts meter to feet */
    fun metersToFeet(meters: Float): Float {
        return meters * FEET_IN_METER
    }

}
