package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.SerializedName

/** A member's profile in a connect group: name, job title and picture. */
class ProfileItem(
        @SerializedName("user_id") val userId: Int,
        @SerializedName("name") val name: String?,
        @SerializedName("surname") val surname: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("image") val image: String?
) : GroupItem()

/** A group of members' profiles, drawn as thumbnails, cards or a list after its type. */
class ProfileGroup(@SerializedName("type") val type: String, @SerializedName("items") val items: List<ProfileItem>) : Group()
