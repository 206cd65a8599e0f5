/*
 * Backs a plan detail screen by reading a member plan and two flags from a Bundle at construction,
 * then loading venue locations, account contracts and plan pricing through repositories and
 * passing the results to an attached view. Each request is an Rx subscription held in one
 * CompositeDisposable that is cleared when the view detaches, and callbacks reach the view only
 * through a nullable reference. Pricing comes before signup: getPlanPrice requests a signup draft,
 * and when the draft has no invoices it calls subscribeToPlanV2 at once. Otherwise it asks the
 * view to confirm payment. Every failure goes through handleErrors.
 */
package prilatia.net.optixapp.activities.plans

import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.dataModels.createPlanInput
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class PlanDetailV2ViewModel(
    val app: PrilatiaApplication,
    val intent: Bundle?,
    val venueRepository: VenueRepository,
    val userRepository: UserRepository,
    val plansRepository: PlansRepository
) : PlanDetailV2Lifecycle.ViewModel{

    private var view: PlanDetailV2Lifecycle.View? = null
    private val disposable = CompositeDisposable()

    override val memberPlan: MemberPlanV2
    override var buyPlan: Boolean = false
    override var selectedContract: AccountContract? = null
    override var onBoarding: Boolean = false

    /**
     * Read once at construction by blocking on the first emission; the safe cast turns any non-Int
     * value into null.
     */
    private val locationId = venueRepository.getSelectedLocationId().blockingFirst() as? Int

    init {
        // Construction fails unless the Bundle is present and holds a non-null "memberPlan"; the
        // optional flags fall back to false when their keys are absent.
        if (intent == null) throw Throwable("Intent is not present")

        if (!intent.containsKey("memberPlan")) throw KotlinNullPointerException("memberPlan is not present")

        val inputMemberPlan = intent.getParcelable<MemberPlanV2>("memberPlan")

        if(inputMemberPlan == null){
            throw  KotlinNullPointerException("memberPlan is not present")
        }else{
            memberPlan = inputMemberPlan
            onBoarding = intent.containsKey("onBoarding") && intent.getBoolean("onBoarding", false)
            buyPlan = intent.containsKey("buyPlan") && intent.getBoolean("buyPlan", false)
        }

    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the callback does not implement PlanDetailV2Lifecycle.View.
        this.view = callback as PlanDetailV2Lifecycle.View
    }

    override fun onViewDetached() {
        view = null
        // Clearing disposes pending requests but leaves the container usable, so a later reattach
        // can start new ones.
        disposable.clear()
    }

    override fun getVenueLocations() {
        view?.showRefreshing(true, false)
        disposable.add(
            venueRepository.getLocations(false).subscribe(
                { locs ->
                    view?.showRefreshing(false, false)
                    // Every location whose id matches builds a host layout, so no match leaves
                    // only the hidden refresh indicator.
                    for (location in locs){
                        if (location.locationId == locationId){
                            getVenueAdminDetail(location)
                        }
                    }
                },
                { t -> handleErrors(t) }
            )
        )
    }

    private fun getVenueAdminDetail(location: VenueLocation) {
        view?.buildHostDetailLayout(location, location.host)
    }

    override fun loadAccount() {
        view?.showRefreshing(true, false)
        disposable.addAll(
            userRepository.getAccountContracts()
                .withDefaultThreading().subscribe (
                    { contracts ->
                        for (contract in contracts) {
                            // An empty selectedAccountId is the member's own account, which
                            // createPlanInput bills.
                            if (memberPlan.selectedAccountId.isEmpty()){
                                // With no selected account, the last MEMBER contract in the list
                                // wins; otherwise a contract with the matching accountId is
                                // chosen. If nothing matches, selectedContract keeps its earlier
                                // value, and openUsableUser is called either way.
                                if (contract.account.type == Account.AccountType.MEMBER) selectedContract = contract
                                continue
                            }

                            if (memberPlan.selectedAccountId == contract.account.accountId){
                               selectedContract = contract
                            }

                        }
                        view?.openUsableUser()
                    },
                    { t -> run { handleErrors(t) } }
                )
        )
    }

    override fun getPlanPrice(memberPlan: MemberPlanV2) {
        view?.showRefreshing(true, true)
        disposable.add(
            plansRepository.userSignupDraft(memberPlan.createPlanInput(app).build(), null)
                .withDefaultThreading()
                .subscribe(
                    { getResult ->
                        if (view != null) {
                            // Nothing to pay up front, so subscribe right away
                            if (getResult.invoices().isEmpty()){
                                // The refresh indicator stays on here; subscribeToPlanV2 or
                                // handleErrors turns it off.
                                this.subscribeToPlanV2(memberPlan)
                            }else{
                                view?.showRefreshing(false, false)
                                view?.showPlanPaymentConfirmation(memberPlan)
                            }
                        }

                        // Tracked on every successful draft, even when no view is attached.
                        AmplitudeAnalytics.trackEvent(app,"Plan Payment Confirmation - Get Payment Success")
                    },
                    {t -> handleErrors(t)}
                )
        )
    }

    private fun subscribeToPlanV2(memberPlan: MemberPlanV2) {
        disposable.add(
            plansRepository.userSignup(memberPlan.createPlanInput(app).build(), null)
                .withDefaultThreading()
                .subscribe(
                    {
                        view?.showRefreshing(false, true)
                        AmplitudeAnalytics.trackEvent(app,"Plan Payment Confirmation - Subscribe success")
                    },
                    {t -> handleErrors(t)}
                )
        )
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            // Non-API errors get code -999 and a fixed detail, and every request uses the same
            // title.
            view?.showError(t.code, "Error on obtaining host information.", t.detail)
        }else{
            view?.showError(-999, "Error on obtaining host information.", "Error occurred while getting plan details")
        }
        // Always hides the indicator last, so any failed request ends the loading state.
        view?.showRefreshing(false, false)
    }
}
