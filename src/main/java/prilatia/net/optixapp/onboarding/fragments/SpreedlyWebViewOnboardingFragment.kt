/*
 * Onboarding step that shows a payment page in a child web view fragment and submits it from a
 * native next button. The arguments built by instance() carry member, org, venue and type.
 * onActivityCreated turns them into a URL through paymentPageUrl, then either reuses the child
 * fragment the fragment manager restored or adds a new one. finishedAddingPaymentMethod and
 * failedAddingPaymentMethod stop the button's loading animation, and only success advances the
 * container activity. createUrlFromIntent must run after onCreateView, because it may hide
 * nextButton.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.widgets.DoneButtonLayout
import prilatia.net.optixapp.widgets.OptixWebViewFragment

class SpreedlyWebViewOnboardingFragment : OnboardingNavigationFragment() {

    lateinit var nextButton: DoneButtonLayout

    lateinit var webviewFragment: OptixWebViewFragment
    /**
     * Clicks on the next button are ignored while this is false.
     */
    var webviewReady = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_spreedly_webview, container, false)

        nextButton = view.findViewById(R.id.nextButton)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Load webview
        val url = createUrlFromIntent(arguments!!)
        // After recreation the manager already holds the child fragment, so it is reused rather
        // than stacking a second web view.
        val restored = childFragmentManager.findFragmentById(R.id.fragmentContainer) as? OptixWebViewFragment
        webviewFragment = restored ?: OptixWebViewFragment.spreedlyInstanceOnboarding(url)

        if (restored == null && childFragmentManager != null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, webviewFragment)
                ?.commit()
        }

        nextButton.setPrimaryButtonClickListener {
            if (webviewReady) {
                showRefreshing(true, false)
                val type = arguments?.getString("type")
                // The type argument reaches the page's submitPaymentForm function as a
                // single-quoted string literal.
                webviewFragment.evaluateJavaScript("submitPaymentForm('$type')")
            }
        }

    }

    /**
     * closeAfter is ignored and the container activity is always finished.
     */
    override fun saveInfo(closeAfter: Boolean) {
        (activity as OnboardingContainerActivity).finish()
    }

    /**
     * Shows or hides the loading animation on the next button
     */
    fun showRefreshing(refreshing: Boolean, instant: Boolean) {

        if (refreshing) {
            nextButton.showLoadingAnimation()
        } else {
            nextButton.hideLoadingAnimation()
        }

    }

    fun failedAddingPaymentMethod() {
        // This touches views, so it is posted to the UI thread. It does nothing when the fragment
        // has no activity.
        activity?.runOnUiThread {
            showRefreshing(false, false)
        }
    }

    /**
     * Stops the loading animation and moves on to the next onboarding step
     */
    fun finishedAddingPaymentMethod() {
        activity?.runOnUiThread {
            showRefreshing(false, false)
            (activity as OnboardingContainerActivity).nextFragment()
        }
    }

    /**
     * Creates the payment page url that will be loaded in a web view
     */
    private fun createUrlFromIntent(intent: Bundle): String {
        val url = paymentPageUrl(context, intent.getInt("member_id", -1), intent.getInt("org_id", -1),
                intent.getInt("venue_id", -1), intent.getString("type"))

        // showNativeBottomButton defaults to true, so the native button stays and "&hide_button=1"
        // is appended. When the flag is false, the native button is hidden and the URL is returned
        // unchanged.
        return if(intent.getBoolean("showNativeBottomButton", true)) {
            "$url&hide_button=1"
        } else {
            nextButton.visibility = View.GONE
            return url
        }
    }

    companion object {
        /** The payment processor's entry page for a card or bank account of the team's account or the member's. */
        @JvmStatic
        fun paymentPageUrl(context: Context?, memberId: Int, orgId: Int, venueId: Int, type: String?): String {
            val token = "?access_token=" + APIAuthService.getAccessToken(context)
            // A non-negative org id takes precedence: orgId 5 gives "&org_id=5", while orgId -1
            // with memberId 8 gives "&member_id=8".
            val paramMemberId = if (orgId > -1) "&org_id=$orgId" else "&member_id=$memberId"
            return "https://api.example/api/payments/webview/$token$paramMemberId&venue_id=$venueId&type=$type"
        }

        @JvmStatic
        fun instance(memberId: Int, orgId: Int, venueId: Int, type: String, gatewayId: Int, gatewayVersion: Int): SpreedlyWebViewOnboardingFragment {
            val args = Bundle()
            args.putInt("member_id", memberId)
            args.putInt("org_id", orgId)
            args.putInt("venue_id", venueId)
            args.putString("type", type)
            // Only gateway 1 at version 2 stores false here, and every other gateway falls back to
            // the default of true.
            if(gatewayId == 1 && gatewayVersion == 2) {
                args.putBoolean("showNativeBottomButton", false)
            }

            val fragment =
                SpreedlyWebViewOnboardingFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
