/*
 * Injects the VenueRepository, loads the venue list for the cached e-mail address and shows the
 * custom terms of the venue whose id came in the intent. The accept button works at once, before
 * the terms arrive, and it only sets RESULT_OK and closes; no request is made here. The load is
 * held in a CompositeDisposable that onDestroy clears.
 */
package prilatia.net.optixapp.activities.more

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.venue.VenueRepository

/**
 * An organisation's own terms, which its members accept before they go in: accepting answers
 * RESULT_OK (AgreeToCustomTermsService then records the agreement).
 */
class CustomTermsActivity : GenericActivity() {

    @Inject
    lateinit var venueRepository: VenueRepository

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_terms)
        // Injection must come before the load below, which reads the lateinit venueRepository.
        PrilatiaApplication.appComponent(this).inject(this)
        setupDefaultToolbar(R.string.custom_terms_title)

        findViewById<Button>(R.id.acceptButton).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        // Gives -1 when the extra is missing; the text is then filled only if some venue has id
        // -1.
        val venueId = intent.getIntExtra(EXTRA_VENUE_ID, -1)
        showLoadingScreen()
        // An absent cached address is sent as an empty string; the load is not skipped.
        disposable.add(venueRepository.getUserVenueList(APIAuthService.getCachedEmailAddress(this) ?: "").subscribe({ venues ->
            hideLoadingScreen(false)
            // firstOrNull gives null when no venue has the id, and the text view is then set to
            // null and shows nothing.
            findViewById<TextView>(R.id.termsTextView).text = venues.firstOrNull { it.venueId == venueId }?.customTerms
        }, { t ->
            hideLoadingScreen(false)
            showErrorMessage(t, getString(R.string.custom_terms_load_failed))
        }))
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    companion object {
        const val CUSTOM_TERMS_RESULT = 4710
        private const val EXTRA_VENUE_ID = "venue_id"

        @JvmStatic
        fun getStartingIntent(context: Context, venueId: Int): Intent =
                Intent(context, CustomTermsActivity::class.java).putExtra(EXTRA_VENUE_ID, venueId)
    }
}
