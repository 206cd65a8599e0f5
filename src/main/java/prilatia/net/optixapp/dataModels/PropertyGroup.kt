package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A titled group of custom properties, as properties/values/ sends them. */
@Parcelize
class PropertyGroup(
    @SerializedName("name") val name: String,
    @SerializedName("properties") var properties: ArrayList<Property>?
) : Parcelable
