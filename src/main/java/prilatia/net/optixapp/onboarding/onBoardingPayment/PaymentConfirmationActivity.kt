/*
 * Shared screen for confirming an onboarding purchase. onCreate injects the repositories, inflates
 * the layout and routes the confirm button to the subclass. Subclasses fill in the title and
 * price, then call showPrice to enable confirming. The view models drive the loading overlay and
 * error dialogs through the public methods, and showRefreshing ends the screen with RESULT_OK once
 * a purchase is done. Callers start it through getStartingIntent with one of the concrete
 * subclasses.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Confirming the purchase of what onboarding selected (a plan or a pass): what it costs, then
 * "confirm" buys it; the screen closes with RESULT_OK once bought.
 */
abstract class PaymentConfirmationActivity : GenericActivity() {

    @Inject
    lateinit var venueRepository: VenueRepository
    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var paymentRepository: PaymentRepository
    @Inject
    lateinit var plansRepository: PlansRepository
    @Inject
    lateinit var productsRepository: ProductsRepository

    protected lateinit var titleTextView: TextView
    protected lateinit var priceTextView: TextView
    protected lateinit var paymentRecyclerView: RecyclerView
    private lateinit var paymentMethodTextView: TextView
    private lateinit var confirmButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection comes first so subclasses can pass the repositories to their view models right
        // after calling super.onCreate.
        appComponent.inject(this)
        setContentView(R.layout.activity_payment_confirmation)
        setupDefaultToolbar(R.string.payment_confirmation_title)
        titleTextView = findViewById(R.id.titleTextView)
        priceTextView = findViewById(R.id.priceTextView)
        paymentMethodTextView = findViewById(R.id.paymentMethodTextView)
        paymentRecyclerView = findViewById(R.id.paymentRecyclerView)
        paymentRecyclerView.layoutManager = LinearLayoutManager(this)
        confirmButton = findViewById(R.id.confirmButton)
        // The click goes to the subclass's confirm; in this class only showPrice enables the
        // button.
        confirmButton.setOnClickListener { confirm() }
    }

    /** Buys the selection. */
    protected abstract fun confirm()

    /** The price is known: the purchase can be confirmed. */
    protected fun showPrice(paymentMethod: PaymentMethod?) {
        // The text says only whether a saved payment method exists, not which one.
        paymentMethodTextView.setText(if (paymentMethod != null) R.string.payment_confirmation_saved_method else R.string.payment_confirmation_no_method)
        confirmButton.isEnabled = true
    }

    /** The view models end a purchase that went through by stopping with the background kept. */
    fun showRefreshing(isRefreshing: Boolean, addBackground: Boolean) {
        if (isRefreshing) {
            showLoadingScreen(addBackground)
            return
        }
        // Example: showRefreshing(false, true) hides the overlay, sets RESULT_OK and finishes;
        // showRefreshing(false, false) only hides the overlay.
        hideLoadingScreen(false)
        if (addBackground) {
            setResult(RESULT_OK)
            finish()
        }
    }

    fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>) {
        // extraInfo is handed to the dialog helper as contextData.
        ApiErrorDialogUtil(this, code, message, detail, contextData = extraInfo)
    }

    fun showPaymentError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>) {
        // Payment errors use the same dialog helper as other errors.
        ApiErrorDialogUtil(this, code, message, detail, contextData = extraInfo)
    }

    companion object {
        /**
         * Key of the OnBoardingAssets extra in the starting intent.
         */
        const val ON_BOARDING_ASSETS = "on_boarding_assets"

        /** The assets carry the selection to buy. */
        @JvmStatic
        fun getStartingIntent(context: Context, screen: Class<out PaymentConfirmationActivity>, onBoardingAssets: OnBoardingAssets): Intent =
                Intent(context, screen).putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
    }
}
