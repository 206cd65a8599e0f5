package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.SerializedName
import prilatia.net.optixapp.user.model.CheckIn

/**
 * An action card of a group: its type ("products", "check-in", "book-desk", "book-room", "blank"),
 * what it shows and where it leads; a check-in card carries the member's check-in once known.
 */
class ActionItem(
        @SerializedName("type") val type: String,
        @SerializedName("title") val title: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("image") val image: String?,
        @SerializedName("link_target") val linkTarget: String?,
        var checkIn: CheckIn? = null
) : GroupItem()

/** A group of action cards. */
class ActionsGroup(@SerializedName("items") val items: List<ActionItem>) : Group()
