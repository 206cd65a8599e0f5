package prilatia.net.optixapp.teams.model

import com.google.gson.annotations.SerializedName

/** A skill that members list on their profiles, with how many members list it. */
class Skill(
    @SerializedName("skill") val skill: String,
    @SerializedName("count") val count: Int
)
