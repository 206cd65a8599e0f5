package prilatia.net.optixapp.teams.model

import com.google.gson.annotations.SerializedName

/** A specialty that teams can list on their profile, with how many teams of the venue use it. */
data class Specialty(
    @SerializedName("specialty") val specialty: String,
    @SerializedName("count") val count: Int
)
