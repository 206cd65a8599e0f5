/*
 * The view model keeps the onboarding assets from the starting intent; the view can read them but
 * only this class sets them. It also keeps a nullable view that the activity attaches and
 * detaches. getPublicPlanList fetches the MemberPlan list for venueRepository.venueId and filters
 * it. On failure it hides the indicator and turns the error into an ApiRequestException for
 * showError.
 */
package prilatia.net.optixapp.plans

import android.content.Intent
import android.os.Bundle
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

/** Loads the organisation's public plans (REST) for PlanSaleSelectionActivity. */
class PlanSaleSelectionViewModel(val app: PrilatiaApplication,
                                 val venueRepository: VenueRepository,
                                 val plansRepository: PlansRepository) : PlanSaleSelectionLifecycle.ViewModel {

    private var view: PlanSaleSelectionLifecycle.View? = null
    private val disposable = CompositeDisposable()
    override var onBoardingAssets: OnBoardingAssets? = null
        private set

    override fun onViewAttached(callback: Lifecycle.View) {
        // Attaching a view that does not implement PlanSaleSelectionLifecycle.View throws
        // ClassCastException.
        view = callback as PlanSaleSelectionLifecycle.View
    }

    override fun onViewDetached() {
        view = null
    }

    override fun initState(intent: Intent) {
        onBoardingAssets = intent.getParcelableExtra("on_boarding_assets")
    }

    override fun saveState(outState: Bundle) {
        outState.putParcelable("on_boarding_assets", onBoardingAssets)
    }

    /** The plans that are not private (privatePlan 0). */
    override fun getPublicPlanList() {
        view?.showRefreshing(true, false)
        disposable.add(plansRepository.getVenuePlans(venueRepository.venueId)
                .subscribe({ plans ->
                    view?.showRefreshing(false, false)
                    // The filtered list is copied into an ArrayList because the view's
                    // showPlanList takes an ArrayList.
                    view?.showPlanList(ArrayList(plans.filter { it.privatePlan == 0 }))
                }, { throwable ->
                    view?.showRefreshing(false, false)
                    // Errors that are not ApiRequestException are wrapped by genericErrorMessage,
                    // so the view always gets all four error fields.
                    val error = throwable as? ApiRequestException ?: ApiRequestException.genericErrorMessage(throwable)
                    view?.showError(error.code, error.errorMessage, error.detail, error.extraInfo)
                }))
    }
}
