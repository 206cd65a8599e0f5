/*
 * Reads the URL, title and closable flag from the intent that getStartingIntent builds, and shows
 * the title in the toolbar. It then loads the URL, passed through NetworkModule.reachable, in a
 * WebView with JavaScript enabled. A missing or unparsable URL ends the screen with a message
 * before the WebView is touched. The closable flag hides the toolbar's up arrow and also makes the
 * back key do nothing.
 */
package prilatia.net.optixapp.activities.more

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.di.NetworkModule

/**
 * A web page under a toolbar with its title. Pages on hosts under .example are loaded from the
 * app's server, as its calls are (NetworkModule). A page that is not closable can't be left.
 */
class CustomExtensionsActivity : GenericActivity() {

    /**
     * Starts true, like the extra's default, so back works before onCreate has read the intent.
     */
    private var closable = true

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_custom_extensions)
        closable = intent.getBooleanExtra(EXTRA_CLOSABLE, true)
        setupDefaultToolbar(intent.getStringExtra(EXTRA_TITLE) ?: "")
        supportActionBar?.setDisplayHomeAsUpEnabled(closable)

        val url = intent.getStringExtra(EXTRA_URL)?.toHttpUrlOrNull()
        if (url == null) {
            Toast.makeText(this, R.string.CustomExtension_invalid_url, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient makes links that the page follows load inside this WebView rather
        // than in a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(NetworkModule.reachable(url).toString())
    }

    override fun onBackPressed() {
        if (closable) super.onBackPressed()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CLOSABLE = "closable"

        @JvmStatic
        fun getStartingIntent(context: Context, url: String?, title: String?, closable: Boolean): Intent =
                Intent(context, CustomExtensionsActivity::class.java)
                        .putExtra(EXTRA_URL, url)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_CLOSABLE, closable)
    }
}
