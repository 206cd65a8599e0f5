package prilatia.net.optixapp.payments.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.onboarding.fragments.SpreedlyWebViewOnboardingFragment
import prilatia.net.optixapp.widgets.OptixWebViewFragment

/**
 * The payment processor's entry page (the one onboarding shows) for a card or bank account of the
 * team's account (teamId above -1) or the member's: the page saves the entry with its own button.
 * Closes with RESULT_OK once the method is stored; a refused entry is said and the page stays.
 */
class PaymentMethodWebViewActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method_webview)
        setupDefaultToolbar(R.string.PaymentMethods_add)
        if (savedInstanceState != null) return
        val url = SpreedlyWebViewOnboardingFragment.paymentPageUrl(this, intent.getIntExtra(MEMBER_ID, -1), intent.getIntExtra(TEAM_ID, -1),
                intent.getIntExtra(VENUE_ID, -1), intent.getStringExtra(TYPE))
        supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, OptixWebViewFragment.spreedlyInstanceOnboarding(url)).commit()
    }

    fun finishedAddingPaymentMethod() = runOnUiThread {
        setResult(RESULT_OK)
        finish()
    }

    fun failedAddingPaymentMethod() = runOnUiThread {
        Toast.makeText(this, R.string.PaymentMethods_add_failed, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val MEMBER_ID = "member_id"
        private const val TEAM_ID = "team_id"
        private const val VENUE_ID = "venue_id"
        private const val TYPE = "type"

        @JvmStatic
        fun getStartingIntent(context: Context, memberId: Int, teamId: Int, venueId: Int, type: String): Intent =
                Intent(context, PaymentMethodWebViewActivity::class.java)
                        .putExtra(MEMBER_ID, memberId)
                        .putExtra(TEAM_ID, teamId)
                        .putExtra(VENUE_ID, venueId)
                        .putExtra(TYPE, type)
    }
}
