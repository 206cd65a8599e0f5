/*
 * Implements PlansRemoteDataStore on top of a private Retrofit interface, turning each
 * plan-related HTTP call into an RxJava Single. Each working method reads the access token from
 * AuthManager and builds either a path and scope or a form field map, then calls Api. It then
 * either parses the raw ResponseBody with convertToJson or unwraps a typed RetrofitResponse, and
 * maps the result into MemberPlan or Invoice models. Every method except allPlans then applies
 * onNewThread and an error mapper, so failures reach subscribers as ApiRequestException.
 * memberPlans also uses VenueManager's current venue id to filter and group the plans.
 */
package prilatia.net.optixapp.plans

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.model.PlanKotlin
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.convertToJson
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.venue.VenueManager

/**
 * Token, member id and parameters are read when a method is called, not when the returned Single
 * is subscribed, so a Single kept for later still uses the values from the time it was built.
 */
class PlansApi(retrofit: Retrofit, private val auth: AuthManager, private val venueManager: VenueManager) : PlansRemoteDataStore {
    private val api : Api = retrofit.create(Api::class.java)

    override fun allPlans(): Single<List<MemberPlan>> {
        // This throws at call time instead of returning Single.error, so callers must not invoke
        // it inside a chain that expects an error emission.
        throw UnsupportedOperationException("Not supported. The app should not fetch all plans organization has due to heavy latency.")
    }

    override fun memberPlans(): Single<HashMap<String, List<MemberPlan>>>{
        // The scope string asks the members endpoint to embed related data, and the parser below
        // expects it to contain a top-level "plans" array.
        return api
            .getMemberPlans(auth.accessToken(), auth.memberId().toString(), "organizations,member_plans,organization_plans,plan_usage")
            .convertToJson()
            .map { json ->
                val planMap = hashMapOf<String, List<MemberPlan>>()

                // A missing "plans" key makes getJSONArray throw, and the error mapper below then
                // wraps that as a generic ApiRequestException.
                val jsonPlans = json.getJSONArray("plans")
                val plans = (0 until jsonPlans.length()).map { i -> MemberPlan(jsonPlans.getJSONObject(i)) }

                // Group the current venue's plans by team name; personal plans
                // are additionally collected under "Personal plan".
                plans.forEach {
                    // Plans whose venueId differs from the venue selected at parse time are
                    // dropped entirely and appear under no key.
                    if (venueManager.getVenueId() == it.venueId) {
                        // The two checks are independent, so a plan with mpId 5, opId 3 and
                        // teamName "Red" is listed both under "Personal plan" and under "Red".
                        if (it.mpId > -1) {
                            if (planMap["Personal plan"] == null) {
                                planMap["Personal plan"] = arrayListOf(it)
                            } else {
                                // Appending copies the existing list into a new one, so each key's
                                // list keeps the order the plans had in the response.
                                val planList = arrayListOf<MemberPlan>().apply {
                                    addAll(planMap["Personal plan"] ?: emptyList())
                                    add(it)
                                }
                                planMap["Personal plan"] = planList
                            }
                        }
                        if (it.opId > -1) {
                            // Plans are keyed only by teamName, so two teams with the same name
                            // share one list.
                            if (planMap[it.teamName] == null) {
                                planMap[it.teamName] = arrayListOf(it)
                            } else {
                                val planList = arrayListOf<MemberPlan>().apply {
                                    addAll(planMap[it.teamName] ?: emptyList())
                                    add(it)
                                }
                                planMap[it.teamName] = planList
                            }
                        }
                    }
                }

                planMap
            }
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun getVenuePlans(venueId: Int): Single<List<MemberPlan>> {
        return api
            .getVenuePlans(auth.accessToken(), venueId.toString(), "plans")
            .convertToJson()
            .map {
                // The venue scope "plans" returns the array under the same key that memberPlans
                // reads, but no venue filtering or grouping is applied here.
                val jsonPlans = it.getJSONArray("plans")
                (0 until jsonPlans.length()).map { index -> MemberPlan(jsonPlans.getJSONObject(index)) }
            }
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun getMemberPlanPrice(memberId: Int, planId: Int, startDate: String, endDate: String?): Single<Invoice> {
        val params = hashMapOf<String, Any>(
            Pair("member_id", memberId),
            Pair("plan_id", planId),
            Pair("start_date", startDate)
        )
        // A null or empty endDate means an open-ended plan, so for endDate "" the form fields are
        // member_id, plan_id, start_date and no_end=true, with no end_date.
        if (endDate == null || endDate.isEmpty())
            params["no_end"] = true

        else {
            params["no_end"] = false
            params["end_date"] = endDate
        }

        return api.getMemberPlanPrice(auth.accessToken(), params)
            .convertToJson()
            .map{
                // Unlike subscribeToPlan, this requires an "invoice" object; if it is absent, the
                // error is converted into a generic ApiRequestException.
                val invoiceObject = it.getJSONObject("invoice")
                Invoice(invoiceObject)
            }
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun subscribeToPlan(memberId: Int, planId: Int?, startDate: String?, endDate: String?): Single<Optional<Invoice>>{
        // Only member_id is always sent; plan_id is added only when it is non-null.
        val params = hashMapOf<String, Any>(Pair("member_id", memberId))
        if(planId != null) params["plan_id"] = planId
        // The date fields depend on startDate: when it is null, no start_date, no_end or end_date
        // is sent, and any endDate passed in is ignored.
        startDate?.let {
            params["start_date"] = it
            if (endDate == null || endDate.isEmpty())
                params["no_end"] = true

            else {
                params["no_end"] = false
                params["end_date"] = endDate
            }
        }

        return api.subscribeToPlan(auth.accessToken(), params)
            .convertToJson()
            .map{
                val invoiceObject = it.optJSONObject("invoice") //If plan is free it returns null invoice so we have to use optJSONObject
                // A missing invoice becomes Optional.empty instead of an error, so subscribers
                // must handle both cases.
                if(invoiceObject == null)  Optional.empty()
                else Optional.of(Invoice(invoiceObject))
            }
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun acceptPlan(memberId: Int, planId: Int): Single<Boolean> {
        val params = hashMapOf<String, Any>(Pair("member_id", memberId), Pair("plan_id", planId))
        // The accept and decline calls return a typed RetrofitResponse<Boolean>, so they go
        // through unwrap instead of convertToJson.
        return api.acceptPlan(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun declinePlan(memberId: Int, planId: Int): Single<Boolean> {
        val params = hashMapOf<String, Any>(Pair("member_id", memberId), Pair("plan_id", planId))
        return api.declinePlan(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun acceptTeamPlan(orgId: Int, planId: Int): Single<Boolean> {
        // Team plans are identified by org_id instead of member_id; otherwise the call matches
        // acceptPlan.
        val params = hashMapOf<String, Any>(Pair("org_id", orgId), Pair("plan_id", planId))
        return api.acceptTeamPlan(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    override fun declineTeamPlan(orgId: Int, planId: Int): Single<Boolean> {
        val params = hashMapOf<String, Any>(Pair("org_id", orgId), Pair("plan_id", planId))
        return api.declineTeamPlan(auth.accessToken(), params)
            .unwrap()
            .onNewThread()
            .onErrorResumeNext {
                if(it is ApiRequestException) Single.error(it)
                else Single.error(ApiRequestException.genericErrorMessage(it))
            }
    }

    /**
     * Each request sends the token in an "access_token" header. The POST calls are
     * form-url-encoded from a FieldMap, so Retrofit sends each map value as its string form, for
     * example true as "true".
     */
    private interface Api{
        @GET("plans/")
        fun getAllPlans(@Header("access_token") token : String, @Query("venue_id") venueId: Int) : Single<RetrofitResponse<List<PlanKotlin>>>

        @FormUrlEncoded
        @POST("plans/members/getPrice/")
        fun getMemberPlanPrice(@Header("access_token") token : String, @FieldMap values: HashMap<String, Any>) : Single<ResponseBody>

        @FormUrlEncoded
        @POST("plans/members/selfSubscribe/")
        fun subscribeToPlan(@Header("access_token") token : String, @FieldMap values: HashMap<String, Any>) : Single<ResponseBody>

        @FormUrlEncoded
        @POST("plans/members/accept/")
        fun acceptPlan(@Header("access_token") token : String, @FieldMap values: HashMap<String, Any>) : Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("plans/members/decline/")
        fun declinePlan(@Header("access_token") token : String, @FieldMap values: HashMap<String, Any>) : Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("plans/organizations/accept/")
        fun acceptTeamPlan(@Header("access_token") token : String, @FieldMap values: HashMap<String, Any>) : Single<RetrofitResponse<Boolean>>

        @FormUrlEncoded
        @POST("plans/organizations/decline/")
        fun declineTeamPlan(@Header("access_token") token : String, @FieldMap values: HashMap<String, Any>) : Single<RetrofitResponse<Boolean>>

        /**
         * The memberId path segment receives the member id string that memberPlans passes in the
         * parameter named venueId.
         */
        @GET("members/get/{memberId}/")
        fun getMemberPlans(@Header("access_token") token : String, @Path("memberId") venueId: String, @Query("scope") scope: String) : Single<ResponseBody>

        /**
         * getVenuePlans omits portal, so the default "1" is always sent from this class.
         */
        @GET("venues/get/{venueId}/")
        fun getVenuePlans(@Header("access_token") token : String, @Path("venueId") venueId: String, @Query("scope") scope: String, @Query("portal") portal: String = "1") : Single<ResponseBody>
    }
}
