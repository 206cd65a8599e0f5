/*
 * Shows the terms text of the venue held by APIVenueService. On accept it sends that venue's terms
 * version through UserRepository. Only after the server accepts is the version stored with
 * PersistenceUtil and the stack cleared to home; a failure hides the loading screen and leaves the
 * user here to retry. The terms check is off for this screen itself and up navigation is hidden.
 * shouldDisplayUpdate compares the venue's current version with a given one.
 */
package prilatia.net.optixapp.activities.more

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil

/**
 * The venue's terms and conditions, changed since the user accepted them: accepting them tells
 * the server, keeps the version as accepted and goes home.
 */
class TermsUpdateActivity : GenericActivity() {

    @Inject
    lateinit var userRepository: UserRepository

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_terms)
        PrilatiaApplication.appComponent(this).inject(this)
        setupDefaultToolbar(R.string.terms_update_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Read once in onCreate, so accept sends the version that was shown then.
        val venue = APIVenueService.venue
        findViewById<TextView>(R.id.termsTextView).text = venue?.termsAndConditions
        // With no venue or no version, an empty string is sent as the version.
        findViewById<Button>(R.id.acceptButton).setOnClickListener { accept(venue?.termsVersion ?: "") }
    }

    private fun accept(termsVersion: String) {
        showLoadingScreen()
        disposable.add(userRepository.acceptTermsAndConditions(termsVersion).subscribe({
            // Stored only after the server call succeeds, so a failed accept leaves the old
            // accepted version in place.
            PersistenceUtil.setAcceptedTermsAndConditionsVersion(this, termsVersion)
            OptixNavUtils.navigateToHomeAndClearStack(this)
        }, { t ->
            hideLoadingScreen(false)
            showErrorMessage(t, getString(R.string.terms_accept_failed))
        }))
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    companion object {
        /** Whether the venue's current terms are another version than the one the user accepted. */
        @JvmStatic
        fun shouldDisplayUpdate(termsVersion: String?): Boolean {
            val current = APIVenueService.venue?.termsVersion
            // A null or empty current version never asks for an update. E.g. current "3" against
            // accepted "2" gives true, current "" gives false, and current "3" against null gives
            // true.
            return !current.isNullOrEmpty() && current != termsVersion
        }
    }
}
