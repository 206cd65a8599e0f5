package prilatia.net.optixapp.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.di.NetworkModule

/**
 * A social sign-in (SSO) page in a web view, at the address in extra "url" (on the app's server,
 * like every address that the code names). When the page, once signed in, sends the web view to
 * auth/web/done with the provider's token, the login screen takes the sign-in over.
 */
class LoginSsoV2Activity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_login_sso)
        setupDefaultToolbar("")

        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.path?.endsWith("/auth/web/done") != true) return false
                val login = Intent(this@LoginSsoV2Activity, LoginEmailActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                for (name in listOf("provider", "token", "email", "firstname", "lastname")) {
                    login.putExtra(name, uri.getQueryParameter(name))
                }
                startActivity(login)
                finish()
                return true
            }
        }
        webView.loadUrl(NetworkModule.reachable(intent.getStringExtra("url")!!.toHttpUrl()).toString())
    }
}
