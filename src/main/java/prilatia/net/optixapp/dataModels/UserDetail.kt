/*
 * Turns the profile JSON into one detail object, whose Parcel code is generated from the primary
 * constructor. The JSON constructor maps absent or null text fields to empty strings. The four
 * picture sizes are left null when absent. teams always starts empty, because it is not read from
 * the JSON.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import prilatia.net.optixapp.teams.model.Organization

/**
 * A user's profile as users/get/{id} sends it. The profile fields are vars: the profile screens
 * edit them in place and send the whole detail back (updateExtendedUserProfile).
 */
@Parcelize
class UserDetail(
    val userId: Int,
    var name: String,
    var surname: String,
    var email: String,
    var phone: String,
    var city: String,
    var company: String,
    var title: String,
    var skills: ArrayList<String>,
    var homeLocationId: String,
    var image: String?,
    var roundImage: String?,
    var largeImage: String?,
    var xlargeImage: String?,
    var termsVersion: String,
    var teams: ArrayList<Organization>
) : Parcelable {

    constructor(json: JSONObject) : this(
        json.optInt("user_id", -1),
        json.optString("name"),
        json.optString("surname"),
        json.optString("email"),
        json.optNullableString("phone") ?: "",
        json.optNullableString("city") ?: "",
        json.optNullableString("company") ?: "",
        json.optNullableString("title") ?: "",
        ArrayList<String>().apply {
            // A missing skills array gives an empty list; values keep their order.
            val skills = json.optJSONArray("skills")
            for (i in 0 until (skills?.length() ?: 0)) add(skills!!.getString(i))
        },
        json.optNullableString("primary_location_id") ?: "",
        json.imageUrl("thumb"),
        json.imageUrl("round"),
        json.imageUrl("large"),
        json.imageUrl("xlarge"),
        json.optNullableString("terms_version") ?: "",
        ArrayList()
    )

    /**
     * Trimmed, so a user with only the name "Ann" gets "Ann" with no trailing space.
     */
    val fullName: String
        get() = "$name $surname".trim()
}
