package prilatia.net.optixapp.dataModels

import com.google.gson.Gson
import org.json.JSONObject
import prilatia.net.optixapp.teams.model.Organization

/**
 * A user's membership of an organization (venue), as members/get/{id} sends it; the plans and
 * teams come with the full scope.
 */
class Member(json: JSONObject, val venueId: Int) {
    val status: MemberStatus = MemberStatus.fromRawValue(json.optInt("status", -1))
    val homeLocationId: Int = json.optInt("primary_location_id", -1)
    val paymentMethodExempt: Int = json.optInt("payment_method_exempt", 0)
    val anonymousTracking: Int = json.optInt("anonymous_tracking", 1)
    val listOnDirectory: Int = json.optInt("list_on_directory", 1)
    val organizationArrayList: ArrayList<Organization> = ArrayList<Organization>().apply {
        val teams = json.optJSONArray("organizations")
        for (i in 0 until (teams?.length() ?: 0)) {
            add(Gson().fromJson(teams!!.getJSONObject(i).toString(), Organization::class.java))
        }
    }
    val memberPlanArrayList: ArrayList<MemberPlan> = ArrayList<MemberPlan>().apply {
        val plans = json.optJSONArray("member_plans")
        for (i in 0 until (plans?.length() ?: 0)) {
            add(MemberPlan(plans!!.getJSONObject(i)))
        }
    }

    /** Set from the account status of GraphQL's "me": the member still lacks a plan or allowance. */
    var missingPlan: Boolean = false

    /** An active member with a plan or allowance has nothing left to do in onboarding. */
    fun onBoardingDone(): Boolean = status == MemberStatus.ACTIVE_MEMBER && !missingPlan

    enum class MemberStatus(private val value: Int) {
        UNKNOWN_MEMBER(-1), PENDING_MEMBER(0), ACTIVE_MEMBER(1), REMOVED_MEMBER(2), HIDDEN_MEMBER(3);

        /** The status as the server numbers it. */
        fun rawValue(): Int = value

        companion object {
            @JvmStatic
            fun fromRawValue(value: Int): MemberStatus = values().firstOrNull { it.value == value } ?: UNKNOWN_MEMBER
        }
    }
}
