package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * What a plan (MemberPlan) gives access to: a kind of space, at one location or at any (-1), with
 * a credit in its unit (-1 when unlimited) and the usage of that credit so far.
 */
@Parcelize
class Access(
        val name: String,
        val locationId: Int,
        val credit: Float,
        val unit: CreditUnit,
        val usages: List<Usage?>
) : Parcelable {

    enum class CreditUnit {
        CAD,
        DAY,
        HOUR
    }

    @Parcelize
    class Usage(val used: Double, val remaining: Double) : Parcelable

    fun formattedUnit(): String = when (unit) {
        CreditUnit.DAY -> "days"
        CreditUnit.HOUR -> "hours"
        CreditUnit.CAD -> ""
    }

    /** The location's name, or "" for access at any location. */
    fun getLocationName(): String = VenueLocation.getVenueLocation(locationId)?.name ?: ""

    companion object {
        /** "days" and "hours" count time; any other unit counts money. */
        fun unitOf(unit: String?): CreditUnit = when (unit) {
            "days" -> CreditUnit.DAY
            "hours" -> CreditUnit.HOUR
            else -> CreditUnit.CAD
        }

        /** A credit of "unlimited" (any case) is -1; a credit that doesn't parse is 0. */
        fun creditOf(credit: String?): Float =
                if ("unlimited".equals(credit, true)) -1f else credit?.toFloatOrNull() ?: 0f

        fun fromJson(json: JSONObject): Access {
            val usage = json.optJSONArray("usage")
            val usages = (0 until (usage?.length() ?: 0)).map {
                val item = usage!!.getJSONObject(it)
                Usage(item.optDouble("used", 0.0), item.optDouble("remaining", 0.0))
            }
            return Access(json.optString("name"), json.optInt("locationId", -1),
                    creditOf(json.optString("credit")), unitOf(json.optString("unit")), usages)
        }
    }
}
