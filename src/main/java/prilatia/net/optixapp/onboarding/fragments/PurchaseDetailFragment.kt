package prilatia.net.optixapp.onboarding.fragments

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.onBoardingPayment.PaymentConfirmationActivity

/**
 * The details of a plan or pass; "next" chooses it. To buy it (buyPlan), its purchase is confirmed
 * first, and only what was bought is handed to the wizard.
 */
abstract class PurchaseDetailFragment : ChoicePageFragment() {

    protected abstract val confirmationScreen: Class<out PaymentConfirmationActivity>

    /** Writes this selection into assets. */
    protected abstract fun select(assets: OnBoardingAssets)

    /** Hands the selection to the wizard. */
    protected abstract fun chosen()

    override fun saveInfo(closeAfter: Boolean) {
        when {
            closeAfter -> container.finish()
            requireArguments().getBoolean("buyPlan") -> confirmPurchase()
            else -> next()
        }
    }

    /** The confirmation gets a copy of the wizard's assets with the selection, so that nothing is selected unless bought. */
    protected fun confirmPurchase() {
        val parcel = Parcel.obtain()
        container.viewModel.onBoardingAssets.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val purchase = OnBoardingAssets.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        select(purchase)
        startActivityForResult(PaymentConfirmationActivity.getStartingIntent(requireContext(), confirmationScreen, purchase), PURCHASE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PURCHASE && resultCode == Activity.RESULT_OK) next()
    }

    protected fun next() {
        chosen()
        container.nextFragment()
    }

    companion object {
        private const val PURCHASE = 57
    }
}
