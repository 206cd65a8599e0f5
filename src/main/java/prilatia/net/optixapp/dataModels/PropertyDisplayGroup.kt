package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

/** A titled group of custom properties as a profile shows them (properties/display/). */
class PropertyDisplayGroup(
    @SerializedName("name") val name: String,
    @SerializedName("properties") val properties: List<Property>
)
