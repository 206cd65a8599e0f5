/*
 * An access that a plan grants, read by Gson through its exposed fields and passed between Android
 * components as a Parcelable. The credit unit is kept as the raw server string and mapped to an
 * enum only when read. writeToParcel writes fields in a fixed order: twelve strings, then the
 * usage count, then each usage entry. Creator reads them back in that same order, so adding or
 * moving a field means changing both together.
 */
package prilatia.net.optixapp.plans.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import prilatia.net.optixapp.venue.venueLocation.VenueLocation

data class AccessKotlin(
        @Expose val planId: String,
        @Expose val venueId: String,
        @Expose val locationId: String,
        @Expose val name: String,
        @Expose val wsType: String,
        @Expose val wsId: String,
        @Expose val credit: String,
        @Expose @SerializedName("unit") private val _unit: String?,
        @Expose val price: String,
        @Expose val memberDiscount: String?,
        @Expose val workspaceName: String?,
        @Expose val workspaceType: String?,
        @Expose val usage: List<UsageKotlin> = emptyList<UsageKotlin>()
) : Parcelable {
    /**
     * Computed on every read. "days" gives DAY and "hours" gives HOUR. Any other value, null
     * included, gives MONEY.
     */
    val unit: PlanKotlin.CreditUnit
    get() = if (_unit == "days") PlanKotlin.CreditUnit.DAY else if (_unit == "hours") PlanKotlin.CreditUnit.HOUR else PlanKotlin.CreditUnit.MONEY

    fun getFullName(location: VenueLocation?): String {
        // For example, name "Desk" with a location named "Main" gives "Desk @ Main"; with no
        // location it gives just "Desk".
        return if (location == null) name else name + " @ " + location.name
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(planId)
        dest.writeString(venueId)
        dest.writeString(locationId)
        dest.writeString(name)
        dest.writeString(wsType)
        dest.writeString(wsId)
        dest.writeString(credit)
        dest.writeString(_unit)
        dest.writeString(price)
        dest.writeString(memberDiscount)
        dest.writeString(workspaceName)
        dest.writeString(workspaceType)
        // The count comes first so the reader knows how many usage entries follow.
        dest.writeInt(usage.size)
        for (stat in usage) {
            stat.writeToParcel(dest, flags)
        }
    }

    class Creator : Parcelable.Creator<AccessKotlin> {
        /**
         * Reads fields in exactly the order writeToParcel wrote them; a mismatch would shift every
         * later value.
         */
        override fun createFromParcel(parc: Parcel): AccessKotlin {
            val planId = parc.readString()
            val venueId = parc.readString()
            val locationId = parc.readString()
            val name = parc.readString()
            val wsType = parc.readString()
            val wsId = parc.readString()
            val credit = parc.readString()
            val _unit = parc.readString()
            val price = parc.readString()
            val memberDiscount = parc.readString()
            val workspaceName = parc.readString()
            val workspaceType = parc.readString()
            val size = parc.readInt()
            val usage = ArrayList<UsageKotlin>(size)
            var i = 0
            while (i < size) {
                // Each entry is read by UsageKotlin's own creator, so it must match
                // UsageKotlin.writeToParcel.
                usage.add(UsageKotlin.CREATOR.createFromParcel(parc))
                i++
            }
            return AccessKotlin(planId, venueId, locationId, name, wsType,
                    wsId, credit, _unit, price, memberDiscount, workspaceName, workspaceType, usage)
        }

        override fun newArray(size: Int): Array<AccessKotlin?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR = Creator()
    }
}
