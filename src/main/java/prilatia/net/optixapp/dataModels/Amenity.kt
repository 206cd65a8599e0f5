/*
 * Holds an amenity, read from JSON by Gson through the SerializedName fields and passed between
 * Android components as a Parcelable. writeToParcel and CREATOR must keep the same field order:
 * id, name, description, image. A mismatch would put values into the wrong fields.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import com.google.gson.annotations.SerializedName
import prilatia.net.optixapp.R

/** A workspace or location amenity (Wi-Fi, coffee, ...). */
class Amenity(id: Int, name: String?, description: String?, image: String) : Parcelable {
    @SerializedName("amenity_id")
    val amenityId: Int = id
    @SerializedName("name")
    val amenityName: String? = name
    @SerializedName("description")
    val amenityDescription: String? = description
    @SerializedName("image")
    val image: String = image

    /**
     * Every amenity returns the same icon, whatever its data.
     */
    @get:DrawableRes
    val amenityIcon: Int
        get() = R.drawable.ic_amenity

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(amenityId)
        parcel.writeString(amenityName)
        parcel.writeString(amenityDescription)
        parcel.writeString(image)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Amenity> {
            override fun createFromParcel(parcel: Parcel) =
                Amenity(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString() ?: "")

            override fun newArray(size: Int): Array<Amenity?> = arrayOfNulls(size)
        }
    }
}
