package prilatia.net.optixapp.canvas.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import javax.inject.Inject
import org.json.JSONObject
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.canvas.data.appendUri
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity
import prilatia.net.optixapp.widgets.OptixWebViewFragment

/**
 * A canvas opened over the app: the page under a toolbar, with the member's token, location and the
 * opener's context in its address unless the canvas opts out. The page's bridge commands run as
 * [executeCanvasCommand] says; it can show an action link button (tapping it calls the page's
 * actionLinkClicked()) and ask to be closed with the command "close".
 */
class CanvasWebViewActivity : GenericActivity(), OptixWebViewFragment.JavascriptFuncCallback {

    @Inject lateinit var venueRepository: VenueRepository

    @Inject lateinit var canvasMemoryCache: CanvasMemoryCache

    private lateinit var page: OptixWebViewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_canvas_web_view)
        setupDefaultToolbar("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        var url = intent.getStringExtra(EXTRA_URL)!!
        if (intent.getBooleanExtra(EXTRA_INCLUDE_CONTEXT, true)) {
            url = url.appendUri(intent.getStringExtra(EXTRA_TOKEN) ?: "", locationId(), JSONObject(intent.getStringExtra(EXTRA_CONTEXT)!!))
        }
        page = OptixWebViewFragment.canvasInstance(url, intent.getBooleanExtra(EXTRA_NATIVE_LOADING, false))
        page.setCallback(this)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, page).commit()
        findViewById<Button>(R.id.actionLinkButton).setOnClickListener { page.evaluateJavaScript("actionLinkClicked()") }
    }

    private fun locationId() = venueRepository.selectedLocationId.blockingFirst()

    override fun onJavascriptFuncInvoked(json: String?) {
        if (json != null && runCatching { JSONObject(json).optString("command") }.getOrNull() == "close") {
            customCloseFromServer()
        } else {
            executeCanvasCommand(this, canvasMemoryCache, json, locationId())
        }
    }

    override fun onJavascriptFuncInvocationError() {
        Toast.makeText(this, R.string.action_cannot_be_performed, Toast.LENGTH_LONG).show()
    }

    /**
     * The page's action link: a button under it with the page's text, greyed out when disabled.
     * The page's commands are carried out off the main thread, so the button changes on it.
     */
    fun setActionLinkButton(text: String, disabled: Boolean) = runOnUiThread {
        val button = findViewById<Button>(R.id.actionLinkButton)
        button.text = text
        button.isEnabled = !disabled
        button.visibility = android.view.View.VISIBLE
    }

    fun deepLinkTo(command: String, parameters: Map<String, String?>) = openCanvasDeepLink(command, parameters)

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TOKEN = "personal_token"
        private const val EXTRA_INCLUDE_CONTEXT = "include_context_variables"
        private const val EXTRA_NATIVE_LOADING = "native_loading"
        private const val EXTRA_CONTEXT = "context"

        /** Opens the canvas with the opener's context (values for the page's address). */
        @JvmStatic
        fun start(context: Context, appCanvas: CanvasInfoQuery.AppCanvase, canvasContext: JSONObject) {
            context.startActivity(Intent(context, CanvasWebViewActivity::class.java)
                    .putExtra(EXTRA_URL, appCanvas.url())
                    .putExtra(EXTRA_TOKEN, appCanvas.personal_token())
                    .putExtra(EXTRA_INCLUDE_CONTEXT, appCanvas.include_context_variables() ?: true)
                    .putExtra(EXTRA_NATIVE_LOADING, appCanvas.native_loading() ?: false)
                    .putExtra(EXTRA_CONTEXT, canvasContext.toString()))
        }
    }
}

/**
 * Where a canvas's deep link leads: "location/mapSelection" opens the location picker at the location,
 * "invoice/" opens the invoice by its id, or the draft of the team or member at its expected
 * invoicing time.
 */
fun Context.openCanvasDeepLink(command: String, parameters: Map<String, String?>) {
    when (command) {
        "location/mapSelection" ->
            startActivity(VenueLocationSelectionActivity.getStartingIntent(this, parameters["location_id"]?.toIntOrNull() ?: -1))
        "invoice/" -> {
            val timestamp = parameters["expected_invoicing_timestamp"]?.toIntOrNull() ?: 0
            val invoiceId = parameters["invoice_id"]?.toIntOrNull()
            val teamId = parameters["team_id"]?.toIntOrNull()
            val memberId = parameters["member_id"]?.toIntOrNull()
            when {
                invoiceId != null -> InvoiceDetailActivity.getStartingIntent(this, invoiceId, InvoiceDetailActivity.INVOICE_TYPE_NORMAL_INVOICE, 0)
                teamId != null -> InvoiceDetailActivity.getStartingIntent(this, teamId, InvoiceDetailActivity.INVOICE_TYPE_TEAM_DRAFT, timestamp)
                memberId != null -> InvoiceDetailActivity.getStartingIntent(this, memberId, InvoiceDetailActivity.INVOICE_TYPE_MEMBER_DRAFT, timestamp)
                else -> null
            }?.let { startActivity(it) }
        }
    }
}
