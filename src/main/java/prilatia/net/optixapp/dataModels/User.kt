package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * A person of the organization: the signed-in user, a team member or an invitee. memberId is the
 * user's member record in the current organization (-1 when there is none), peopleId their
 * membership of a team when the user comes as a team member.
 */
@Parcelize
class User(
    var userId: Int,
    var memberId: Int,
    var peopleId: Int,
    var firstname: String,
    var lastname: String,
    var email: String,
    var imagePath: String,
    var imageLgPath: String,
    var phone: String?,
    var status: Member.MemberStatus,
    var teamAdmin: Boolean
) : Parcelable {

    constructor(userId: Int) : this(userId, -1, -1, "", "", "", "", "", null, Member.MemberStatus.UNKNOWN_MEMBER, false)

    constructor(email: String) : this(-1, -1, -1, "", "", email, "", "", null, Member.MemberStatus.UNKNOWN_MEMBER, false)

    constructor(userId: Int, name: String, surname: String, email: String, image: String) :
            this(userId, -1, -1, name, surname, email, image, image, null, Member.MemberStatus.UNKNOWN_MEMBER, false)

    /** A user as the REST calls send it. */
    constructor(json: JSONObject) : this(
        json.optInt("user_id", -1),
        json.optInt("member_id", -1),
        json.optInt("people_id", -1),
        json.optNullableString("name") ?: "",
        json.optNullableString("surname") ?: "",
        json.optString("email"),
        json.imageUrl("thumb") ?: "",
        json.imageUrl("large") ?: "",
        json.optNullableString("phone"),
        Member.MemberStatus.fromRawValue(json.optInt("member_status", -1)),
        json.optBoolean("is_admin")
    )

    val fullName: String
        get() = "$firstname $lastname".trim()

    companion object {
        /** True when the user has no picture of their own. */
        @JvmStatic
        fun isUsingDefaultPhoto(imagePath: String?): Boolean = imagePath.isNullOrBlank()

        /** The initials shown instead of a picture: of the name, else of the e-mail. */
        @JvmStatic
        fun getInitial(firstname: String?, lastname: String?, email: String?): String {
            val initials = listOfNotNull(firstname, lastname).mapNotNull { it.trim().firstOrNull() }.joinToString("")
            return (initials.ifEmpty { email?.trim()?.take(1) ?: "" }).uppercase()
        }
    }
}

/** The string under the key, or null when it is absent or JSON null. */
internal fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key)

/** The address of one size ("thumb", "round", "large", "xlarge") of the object's image set. */
internal fun JSONObject.imageUrl(size: String): String? = optJSONObject("image")?.optNullableString(size)
