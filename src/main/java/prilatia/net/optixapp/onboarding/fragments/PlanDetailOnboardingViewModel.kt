/*
 * Holds the state for a plan-detail onboarding screen. At construction it reads the selected
 * location id, a required MemberPlan and two optional flags from the Bundle. The view reads these
 * through getters. getVenueLocations fetches the venue and has the view build the host detail
 * layout. Subscriptions are kept in a CompositeDisposable that is cleared on detach, and failures
 * go to handleErrors.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

class PlanDetailOnboardingViewModel(
        val app: PrilatiaApplication,
        val intent: Bundle?,
        val venueRepository: VenueRepository,
        val userRepository: UserRepository,
        val plansRepository: PlansRepository
): PlanDetailOnboardingLifecycle.ViewModel {

    private var view: PlanDetailOnboardingLifecycle.View? = null

    private val disposable = CompositeDisposable()

    private val locationId: Int?
    private val memberPlan: MemberPlan

    private var onBoarding = false
    private var buyPlan = false

    init {
        // blockingFirst blocks the constructing thread until the stream emits. It throws if the
        // stream completes without a value.
        locationId = venueRepository.getSelectedLocationId().blockingFirst()

        // A null Bundle throws a plain Throwable. A missing key or a null plan throws
        // KotlinNullPointerException.
        memberPlan = intent?.let {
            if (it.containsKey("memberPlan")) it.getParcelable<MemberPlan>("memberPlan") ?: throw KotlinNullPointerException("memberPlan is not present")
            else throw KotlinNullPointerException("memberPlan is not present")
        } ?: throw Throwable("Intent is not present")

        intent?.let {
            // Each flag stays false unless its key is present in the Bundle.
            if (it.containsKey("onBoarding")) onBoarding = it.getBoolean("onBoarding", false)
            if (it.containsKey("buyPlan")) buyPlan = it.getBoolean("buyPlan", false)
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as PlanDetailOnboardingLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        // clear disposes the current subscriptions but leaves the composite usable, so a later
        // attach can add new ones.
        disposable.clear()
    }

    override fun getMemberPlan(): MemberPlan {
        return memberPlan
    }

    override fun getOnBoarding() = onBoarding

    override fun getBuyPlan() = buyPlan

    override fun getVenueLocations() {
        disposable.add(venueRepository.getVenue(false)
                .subscribe({
                    // If no view is attached when the venue arrives, the result is dropped.
                    view?.buildHostDetailLayout(it)
                }, {
                    handleErrors(it)
                }))
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            // API errors show a fixed title with the server's detail; the exception's own message
            // is not shown.
            view?.showError(t.code, "Error on obtaining host information.", t.detail)
        } else {
            view?.showError(-999, "Error on obtaining host information.", "Error occurred while getting plan details")
        }
        view?.showRefreshing(false, false)
    }

}
