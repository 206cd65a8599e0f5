/*
 * Picks imperial or metric area units from a locale's country code, and converts between square
 * feet and square metres by applying the feet-per-metre factor twice.
 */
package prilatia.net.optixapp.utilities

import java.util.Locale

class AreaUnitLocale(private val systemLocale: Locale) {

    companion object {
        const val LOCALE_METRIC:Byte = 0;
        const val LOCALE_IMPERIAL:Byte =1;
        fun getDefault() = AreaUnitLocale(Locale.getDefault())
        const val FEET_IN_METER = 3.28084f
    }

    val distanceUnitLocale: Byte get() {
        // Any unlisted or empty country code falls through to metric.
        when (systemLocale.country) {
            "US",
            "GB",
            "MM",
            "LR",
            "BD",
            "PK",
            "NP",
            "CA",
            "GH",
            "HK",
            "IN",
            "MY",
            "SG" -> return LOCALE_IMPERIAL
        }
        return LOCALE_METRIC
    }

    fun sqFtToSqMeter(sqFt: Float): Float {
        // Example: 10.7639 / 3.28084 / 3.28084 ≈ 1.0 m².
        return sqFt/FEET_IN_METER/FEET_IN_METER
    }

    fun sqMeterToSqFt(sqMeter: Float): Float {
        return sqMeter* FEET_IN_METER* FEET_IN_METER
    }
}
