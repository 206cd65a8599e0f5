/*
 * A subscriber record, read by Gson and passed between components as a Parcelable. equals and
 * hashCode are written out by hand, and both use all eight fields. writeToParcel and Creator share
 * one field order: five ints, then three strings.
 */
package prilatia.net.optixapp.plans.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose

data class SubscriberKotlin(
        @Expose val opId: Int,
        @Expose val peopleId: Int,
        @Expose val startTimestamp: Int,
        @Expose val endTimestamp: Int,
        @Expose val userId: Int,
        @Expose val name: String,
        @Expose val surname: String,
        @Expose val email: String
) :Parcelable{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubscriberKotlin) return false

        // Checks the int fields first, then the three strings.
        if (opId != other.opId) return false
        if (peopleId != other.peopleId) return false
        if (startTimestamp != other.startTimestamp) return false
        if (endTimestamp != other.endTimestamp) return false
        if (userId != other.userId) return false
        if (name != other.name) return false
        if (surname != other.surname) return false
        if (email != other.email) return false

        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier hash over the same eight fields that equals compares, so equal
        // subscribers always produce equal hash codes.
        var result = opId
        result = 31 * result + peopleId
        result = 31 * result + startTimestamp
        result = 31 * result + endTimestamp
        result = 31 * result + userId
        result = 31 * result + name.hashCode()
        result = 31 * result + surname.hashCode()
        result = 31 * result + email.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The ints are written before the strings; Creator relies on this exact order.
        dest.writeInt(opId)
        dest.writeInt(peopleId)
        dest.writeInt(startTimestamp)
        dest.writeInt(endTimestamp)
        dest.writeInt(userId)
        dest.writeString(name)
        dest.writeString(surname)
        dest.writeString(email)
    }

    class Creator : Parcelable.Creator<SubscriberKotlin> {
        override fun createFromParcel(parc: Parcel): SubscriberKotlin {
            // Reads fields back in the order writeToParcel wrote them.
            val opId = parc.readInt()
            val peopleId = parc.readInt()
            val startTimestamp = parc.readInt()
            val endTimestamp = parc.readInt()
            val userId = parc.readInt()
            val name = parc.readString()
            val surname = parc.readString()
            val email = parc.readString()
            return SubscriberKotlin(opId, peopleId, startTimestamp, endTimestamp, userId, name, surname, email)
        }

        override fun newArray(size: Int): Array<SubscriberKotlin?> {
            return arrayOfNulls(size)
        }
    }
    companion object{
        @JvmField
        val CREATOR = Creator()
    }
}
