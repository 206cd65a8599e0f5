/*
 * Backs the payment-method onboarding screen. At construction it reads the onboarding assets and
 * the current page data from the Bundle. Each time a view attaches it loads the venue's payout
 * gateways, and on request it sets a default card. Repository calls are Rx subscriptions kept in
 * one CompositeDisposable, which is handed to RxUtils.clear on detach. Results only reach the view
 * while one is attached, and every failure goes through handleErrors.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

class PaymentMethodOnboardingViewModel(
        private val intent: Bundle?,
        private val app: PrilatiaApplication,
        private val paymentRepository: PaymentRepository,
        private val venueRepository: VenueRepository
): PaymentMethodOnboardingLifeCycle.ViewModel {

    private var view: PaymentMethodOnboardingLifeCycle.View? = null
    private val disposable = CompositeDisposable()

    var saving = false

    /**
     * A null Bundle or a missing entry makes construction throw IllegalArgumentException, so the
     * creator must put both keys in the Bundle.
     */
    private val onBoardingAssets = intent?.getParcelable<OnBoardingAssets>(OnboardingContainerActivity.ON_BOARDING_ASSETS) ?: throw IllegalArgumentException("No onboarding asset found")
    private val onBoardingPageData = intent?.getParcelable<OnBoardingPageData>(OnboardingContainerActivity.ON_BOARDING_CURRENT_PAGE_DATA) ?: throw IllegalArgumentException("No onboarding page data found")

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException unless the attached view implements this screen's View
        // interface.
        view = callback as PaymentMethodOnboardingLifeCycle.View

        // Loading starts on every attach, so attaching again fetches the list again.
        getPayoutMethods()
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        view = null
    }

    override fun getUserDetails(): UserDetail {
        return onBoardingAssets.userDetail
    }

    override fun getOnBoardingPageData(): OnBoardingPageData {
        return onBoardingPageData
    }

    override fun getOnBoardingAssets(): OnBoardingAssets {
        return onBoardingAssets
    }

    fun getPayoutMethods() {
        view?.showRefreshing(true, false)
        // On success it stops the refresh indicator before handing the venue's payoutGateway to
        // the list.
        disposable.addAll(venueRepository.getVenue(false).subscribe({
            view?.showRefreshing(false, false)
            view?.updatePaymentList(it.payoutGateway)
        }, {
            handleErrors(it)
        }))
    }

    override fun setDefaultCard(paymentId: Int, processorId: Int) {
        view?.showRefreshing(true, false)
        // On success the view is closed; on failure it stays open and shows the error.
        disposable.addAll(paymentRepository.setDefaultCard(paymentId, processorId).subscribe({
            view?.showRefreshing(false, false)
            view?.close()
        }, { handleErrors(it) }))
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // Any failure that is not an API error gets code -999 and generic text, so the user
            // sees no cause.
            view?.showError(-999, "Error on payment methods", "Error occurred while loading or saving payment methods")
        }
        // The indicator is cleared after every failure so that the spinner is not left running.
        view?.showRefreshing(false, false)
    }
}
