/*
 * The view model holds the onboarding assets from the starting intent and saves them under the
 * same on_boarding_assets key. It keeps a nullable view between onViewAttached and onViewDetached,
 * so results that arrive while detached reach no one. Both loads show the refresh indicator, run
 * through withDefaultThreading, and keep their subscription in the CompositeDisposable. Each load
 * ends in its list callback or in handleError, and either way the indicator is hidden.
 */
package prilatia.net.optixapp.plans

import android.content.Intent
import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/** Loads the plan templates on sale (and the passes on sale) for PlanSaleSelectionV2Activity. */
class PlanSaleSelectionV2ViewModel(val app: PrilatiaApplication,
                                   val venueRepository: VenueRepository,
                                   val plansRepository: PlansRepository,
                                   val productsRepository: ProductsRepository) : PlanSaleSelectionV2Lifecycle.ViewModel {

    private var view: PlanSaleSelectionV2Lifecycle.View? = null
    private val disposable = CompositeDisposable()
    private var onBoardingAssets: OnBoardingAssets? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // Attaching a view that does not implement PlanSaleSelectionV2Lifecycle.View throws
        // ClassCastException.
        view = callback as PlanSaleSelectionV2Lifecycle.View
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

    override fun getOnBoardingAssets(): OnBoardingAssets? = onBoardingAssets

    override fun getPublicPlanList() {
        view?.showRefreshing(true, false)
        disposable.add(plansRepository.getVenuePlans(false).withDefaultThreading()
                .subscribe({ plans ->
                    view?.showRefreshing(false, false)
                    view?.showPlanList(plans)
                }, { handleError(it) }))
    }

    override fun getPublicPlanAndAllowanceList() {
        view?.showRefreshing(true, false)
        // Each product's productFragment becomes a ProductItem. toFlowable turns the result into a
        // Flowable so it can be zipped with the plans.
        val passes = productsRepository.getProducts(null, "", ProductType.PASS.rawValue(), 1000, 1, true).toFlowable()
                .map { products -> products.data().map { ProductItem.fromQueryProductFragment(it.fragments().productFragment()) } }
        // zip waits for both sources and emits one pair. If either source fails, the error goes to
        // handleError, so the view never gets passes without plans or plans without passes.
        disposable.add(Flowable.zip(passes, plansRepository.getVenuePlans(false),
                BiFunction { allowances: List<ProductItem>, plans: List<MemberPlanV2> -> Pair(allowances, plans) })
                .withDefaultThreading()
                .subscribe({ (allowances, plans) ->
                    view?.showRefreshing(false, false)
                    view?.showAllowancePlanList(allowances, plans)
                }, { handleError(it) }))
    }

    private fun handleError(throwable: Throwable) {
        view?.showRefreshing(false, false)
        // Errors that are not ApiRequestException are wrapped by genericErrorMessage, so showError
        // always gets a code, message, detail and extraInfo.
        val error = throwable as? ApiRequestException ?: ApiRequestException.genericErrorMessage(throwable)
        view?.showError(error.code, error.errorMessage, error.detail, error.extraInfo)
    }
}
