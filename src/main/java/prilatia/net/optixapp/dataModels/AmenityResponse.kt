package prilatia.net.optixapp.dataModels

import com.google.gson.annotations.SerializedName

/** A location's amenities; free ones are included in every membership. */
class AmenityResponse(@SerializedName("free") val free: List<Amenity>?)
