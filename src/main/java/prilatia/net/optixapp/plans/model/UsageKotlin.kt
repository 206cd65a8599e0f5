/*
 * Holds usage figures (used, remaining, percentage used) plus member details and a list of nested
 * per-member entries, and moves them two ways: from a Gson JSON object and through an Android
 * Parcel. writeToParcel and Creator.createFromParcel must keep the same field order: four flagged
 * numbers, two strings, then a child count followed by each child written the same way. The
 * Deserializer reads fixed snake_case keys and turns every nested JSON object into a child entry.
 */
package prilatia.net.optixapp.plans.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Fields are null when missing from the source; memberUsage defaults to empty, so a leaf entry has
 * no children.
 */
data class UsageKotlin(
    val used: Double?,
    val remaining: Double?,
    val percentageUsed: Double?,
    val memberId: Int?,
    val name: String?,
    val surname: String?,
    val memberUsage: List<UsageKotlin> = emptyList()
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable numbers are preceded by a presence flag (0 = null, 1 = value follows)
        if (used == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // For used = 3.0 this writes 1 then 3.0; for null it writes only 0, so the reader must
            // check the flag before reading a double.
            parcel.writeDouble(used)
        }
        if (remaining == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(remaining)
        }
        if (percentageUsed == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(percentageUsed)
        }
        if (memberId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(memberId)
        }
        parcel.writeString(name)
        parcel.writeString(surname)
        // The count goes before the children so the reader knows how many nested entries follow;
        // each child writes its own flags and list, making the format recursive.
        parcel.writeInt(memberUsage.size)
        for (usage in memberUsage) {
            usage.writeToParcel(parcel, flags)
        }
    }

    class Creator : Parcelable.Creator<UsageKotlin> {
        override fun createFromParcel(parcel: Parcel): UsageKotlin {
            val used = if (parcel.readInt() == 0) null else parcel.readDouble()
            val remaining = if (parcel.readInt() == 0) null else parcel.readDouble()
            val percentageUsed = if (parcel.readInt() == 0) null else parcel.readDouble()
            // memberId uses the same flag scheme but reads an Int, matching the writeInt in
            // writeToParcel.
            val memberId = if (parcel.readInt() == 0) null else parcel.readInt()
            val name = parcel.readString()
            val surname = parcel.readString()
            val count = parcel.readInt()
            val memberUsage = ArrayList<UsageKotlin>(count)
            for (i in 0 until count) {
                // Each child is rebuilt through the shared CREATOR, mirroring the write loop.
                memberUsage.add(CREATOR.createFromParcel(parcel))
            }
            return UsageKotlin(used, remaining, percentageUsed, memberId, name, surname, memberUsage)
        }

        override fun newArray(size: Int): Array<UsageKotlin?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UsageKotlin> = Creator()
    }

    class Deserializer : JsonDeserializer<UsageKotlin> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): UsageKotlin {
            val jsonObject = json?.asJsonObject ?: throw IllegalArgumentException("Invalid usage object")
            // getAsJsonPrimitive returns null for an absent key, so a missing field becomes a null
            // value.
            val used = jsonObject.getAsJsonPrimitive("used")?.asDouble
            val remaining = jsonObject.getAsJsonPrimitive("remaining")?.asDouble
            val percentageUsed = jsonObject.getAsJsonPrimitive("percentage_used")?.asDouble
            val memberId = jsonObject.getAsJsonPrimitive("member_id")?.asInt
            val name = jsonObject.getAsJsonPrimitive("name")?.asString
            val surname = jsonObject.getAsJsonPrimitive("surname")?.asString
            val memberUsageList = mutableListOf<UsageKotlin>()
            // Every nested object inside the usage is read as a member usage entry
            for ((_, value) in jsonObject.entrySet()) {
                if (value is JsonObject) {
                    // Each child is built through the context; with a null context no children are
                    // added.
                    val nestedUsage = context?.deserialize<UsageKotlin>(value.asJsonObject, UsageKotlin::class.java)
                    if (nestedUsage != null) {
                        memberUsageList.add(nestedUsage)
                    }
                }
            }
            return UsageKotlin(used, remaining, percentageUsed, memberId, name, surname, memberUsageList)
        }
    }
}
