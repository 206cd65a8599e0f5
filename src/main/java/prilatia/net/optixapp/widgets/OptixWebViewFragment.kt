package prilatia.net.optixapp.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.di.NetworkModule
import prilatia.net.optixapp.onboarding.fragments.SpreedlyWebViewOnboardingFragment
import prilatia.net.optixapp.payments.ui.PaymentMethodWebViewActivity

/**
 * A web page with JavaScript in a fragment (pages on hosts under .example come from the app's
 * server). The page speaks to the app through two objects: OptixCanvas.postMessage(json), from a
 * page on the fragment's own host, hands a canvas command to the callback;
 * OptixPayment.finishedAddingPaymentMethod() and failedAddingPaymentMethod() tell the card-entry
 * page's host (onboarding's parent fragment, or the payment methods' PaymentMethodWebViewActivity)
 * how the entry went, and the page having loaded makes onboarding's page ready to submit.
 */
class OptixWebViewFragment : Fragment() {

    interface JavascriptFuncCallback {
        fun onJavascriptFuncInvoked(json: String?)
        fun onJavascriptFuncInvocationError()
    }

    private var callback: JavascriptFuncCallback? = null
    private lateinit var webView: WebView

    fun setCallback(callback: JavascriptFuncCallback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val payment = parentFragment as? SpreedlyWebViewOnboardingFragment
        val paymentPage = activity as? PaymentMethodWebViewActivity
        val nativeLoading = requireArguments().getBoolean(NATIVE_LOADING)
        if (nativeLoading) (activity as? GenericActivity)?.showLoadingScreen()
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                payment?.webviewReady = true
                if (nativeLoading) (activity as? GenericActivity)?.hideLoadingScreen(true)
            }
        }
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(json: String?) {
                activity?.runOnUiThread {
                    if (webView.url?.toHttpUrlOrNull()?.host == NetworkModule.reachable(requireArguments().getString(URL)!!.toHttpUrl()).host) {
                        callback?.onJavascriptFuncInvoked(json)
                    }
                }
            }
        }, "OptixCanvas")
        if (payment != null || paymentPage != null) {
            webView.addJavascriptInterface(object {
                @JavascriptInterface
                fun finishedAddingPaymentMethod() = payment?.finishedAddingPaymentMethod() ?: paymentPage?.finishedAddingPaymentMethod()

                @JavascriptInterface
                fun failedAddingPaymentMethod() = payment?.failedAddingPaymentMethod() ?: paymentPage?.failedAddingPaymentMethod()
            }, "OptixPayment")
        }
        webView.loadUrl(NetworkModule.reachable(requireArguments().getString(URL)!!.toHttpUrl()).toString())
        return webView
    }

    fun evaluateJavaScript(script: String) {
        webView.evaluateJavascript(script, null)
    }

    companion object {
        private const val URL = "url"
        private const val NATIVE_LOADING = "native_loading"

        @JvmStatic
        fun spreedlyInstanceOnboarding(url: String) = OptixWebViewFragment().apply { arguments = bundleOf(URL to url) }

        /** A canvas page; with nativeLoading the app's loading screen shows until the page has loaded. */
        @JvmStatic
        fun canvasInstance(url: String, nativeLoading: Boolean) =
                OptixWebViewFragment().apply { arguments = bundleOf(URL to url, NATIVE_LOADING to nativeLoading) }
    }
}
