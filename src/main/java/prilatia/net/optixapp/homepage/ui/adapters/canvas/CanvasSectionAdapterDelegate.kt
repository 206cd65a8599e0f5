package prilatia.net.optixapp.homepage.ui.adapters.canvas

import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.RecyclerView
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.canvas.ui.executeCanvasCommand
import prilatia.net.optixapp.di.NetworkModule
import prilatia.net.optixapp.homepage.model.sections.CanvasSection
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.AppUtil

/**
 * The canvases of a homepage canvas section, each a web page as tall as the section says, with
 * the member's token and location added unless the canvas opts out (pages on hosts under .example
 * come from the app's server). A page on the canvas's own host runs its canvas command through
 * OptixCanvas.postMessage(json).
 */
class CanvasSectionAdapterDelegate(
        private val group: CanvasSection,
        private val items: List<CanvasSectionItem>,
        private val canvasMemoryCache: CanvasMemoryCache,
        private val locationId: Int
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun itemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val webView = WebView(parent.context)
        webView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPixel(group.height.toFloat()))
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(json: String?) {
                webView.post {
                    if (webView.url?.toHttpUrlOrNull()?.host == webView.tag) {
                        executeCanvasCommand(webView.context, canvasMemoryCache, json, locationId)
                    }
                }
            }
        }, "OptixCanvas")
        return object : RecyclerView.ViewHolder(webView) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        val item = items[position]
        val url = if (item.includeContextVariables) item.url.appendUri(item.personalToken ?: "", locationId) else item.url
        val webView = holder!!.itemView as WebView
        val loadedUrl = url.toHttpUrlOrNull()?.let { NetworkModule.reachable(it).toString() } ?: url
        webView.tag = loadedUrl.toHttpUrlOrNull()?.host
        webView.loadUrl(loadedUrl)
    }
}
