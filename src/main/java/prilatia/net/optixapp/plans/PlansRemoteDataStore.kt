/*
 * Each call is an RxJava Single that emits one result. Members are named by memberId and teams by
 * orgId. Dates are passed as strings, and endDate is optional for pricing and subscribing.
 * subscribeToPlan also accepts a null planId and startDate, and its Optional may hold no Invoice.
 */
package prilatia.net.optixapp.plans

import io.reactivex.Single
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.utilities.Optional

/** The REST plan calls: the member's and the venue's plans, prices and subscriptions. */
interface PlansRemoteDataStore {

    fun allPlans(): Single<List<MemberPlan>>

    fun memberPlans(): Single<HashMap<String, List<MemberPlan>>>

    fun getVenuePlans(venueId: Int): Single<List<MemberPlan>>

    fun getMemberPlanPrice(memberId: Int, planId: Int, startDate: String, endDate: String?): Single<Invoice>

    fun subscribeToPlan(memberId: Int, planId: Int?, startDate: String?, endDate: String?): Single<Optional<Invoice>>

    fun acceptPlan(memberId: Int, planId: Int): Single<Boolean>

    fun declinePlan(memberId: Int, planId: Int): Single<Boolean>

    fun acceptTeamPlan(orgId: Int, planId: Int): Single<Boolean>

    fun declineTeamPlan(orgId: Int, planId: Int): Single<Boolean>
}
