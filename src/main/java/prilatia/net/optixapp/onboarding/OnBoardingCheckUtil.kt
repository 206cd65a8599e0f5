/*
 * Answers the two onboarding questions by reading named speciality flags from Specialities for the
 * given context. It also logs a one-line summary of a set of onboarding assets.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import timber.log.Timber

/** The venue's onboarding rules: whether new members must pick a plan or add a payment method. */
object OnBoardingCheckUtil {

    @JvmStatic
    fun isPaymentRequired(context: Context): Boolean =
            Specialities.with(context).isSpecialityEnabled("speciality.onboarding_payment_required")

    @JvmStatic
    fun isPlanRequired(context: Context): Boolean =
            Specialities.with(context).isSpecialityEnabled("speciality.onboarding_plan_required")

    @JvmStatic
    fun logOnBoardingDetails(context: Context, assets: OnBoardingAssets) {
        // Only ids, flags and counts are logged, not the plans or passes themselves. plans,
        // plansV2 and allowances must be non-null here, or reading their size fails.
        Timber.i("Onboarding of member %d: state %d, status %s, plan required %b, payment required %b, %d plans, %d plans V2, %d passes",
                assets.memberId, assets.onboardingState, assets.memberStatus, assets.planRequired, assets.paymentRequired,
                assets.plans.size, assets.plansV2.size, assets.allowances.size)
    }
}
