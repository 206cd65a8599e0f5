/*
 * Runs the account-activation step of onboarding. On creation it reads the onboarding assets from
 * the launching intent, shows a loading screen, and calls the plans repository. Depending on a
 * feature version value, that call either signs the user up or subscribes the member to a plan. On
 * success it waits until the loading screen has shown for at least three seconds, then navigates
 * to onboarding-finished on the main thread; on failure it shows a toast, and missing assets also
 * trigger logout. The Rx subscriptions and coroutines share one disposable and one job, both
 * released in onDestroy, and back navigation leads only to a logout confirmation dialog.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import io.reactivex.disposables.CompositeDisposable
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

class OnboardingActivatingAccountActivity : GenericActivity() {

    @Inject
    lateinit var plansRepository: PlansRepository
    /**
     * Holds the Rx subscriptions started in onCreate so onDestroy can dispose them and drop their
     * callbacks once the activity is gone.
     */
    private val disposable = CompositeDisposable()
    /**
     * Parent of the delay coroutines; cancelling it in onDestroy stops a pending navigation from
     * running against a destroyed activity.
     */
    private val job = Job()

    companion object {
        val ON_BOARDING_ASSETS: String = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent {
            return Intent(context, OnboardingActivatingAccountActivity::class.java).apply {
                if (onBoardingAssets != null) {
                    // NEW_TASK together with CLEAR_TASK starts this screen as the root of a fresh
                    // task, clearing the activities beneath it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appComponent.inject(this)

        setContentView(R.layout.activity_onboarding_activate_account)

        val context = this

        PrilatiaApplication.appComponent(context).inject(this)

        allowTermsAndConditionsCheck = false
        setupDefaultToolbar("")

        val onBoardingAsset: OnBoardingAssets? =
            when {
                // Reads the extra under the key defined on OnboardingSectionsOverviewActivity; the
                // cast throws if a value of another type is stored under that key.
                intent.extras != null && intent.extras!!.containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) -> {
                    intent.extras!![OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS] as OnBoardingAssets
                }
                else -> null
            }

        if (onBoardingAsset != null) {
            // Wall-clock start time, used by both success callbacks to work out how much display
            // time remains.
            val startTime = Date().time
            showLoadingScreen(true)

            // Plan version other than "1": sign the user up directly, otherwise subscribe the member to a plan
            if (FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") != "1") {
                disposable.add(
                        plansRepository.userSignup(null, null)
                                .subscribe({
                                    // Keep the loading screen up for at least three seconds
                                    val timeTaken = Date().time - startTime
                                    // Example: a call that returns after 1200 ms gives a delay of
                                    // 1800 ms; one that returns after 3500 ms is clamped by max to
                                    // 0, so navigation happens at once.
                                    val delay = Math.max(0, 3000 - timeTaken)
                                    // Waits off the main thread, then switches to Main because
                                    // hiding the loading screen and navigating touch the UI; the
                                    // shared job ties the coroutine to the activity's lifetime.
                                    CoroutineScope(Dispatchers.IO + job).launch {
                                        delay(delay)
                                        withContext(Dispatchers.Main) {
                                            hideLoadingScreen(false)
                                            OptixNavUtils.OnBoarding.onBoardingFinished(this@OnboardingActivatingAccountActivity, onBoardingAsset)
                                        }
                                    }
                                }, { throwable ->
                                    hideLoadingScreen(false)
                                    // On error the loading screen is hidden and the user stays on
                                    // this screen with only the toast; no retry is made.
                                    Toast.makeText(this, "Unable to activate the account. Please contact the admin for assistance.", Toast.LENGTH_SHORT).show()
                                })
                )
            } else {
                disposable.addAll(
                        plansRepository.subscribeToPlan(onBoardingAsset.memberId, null, null, null)
                                .subscribe({
                                    // Keep the loading screen up for at least three seconds
                                    val timeTaken = Date().time - startTime
                                    val delay = Math.max(0, 3000 - timeTaken)
                                    CoroutineScope(Dispatchers.IO + job).launch {
                                        delay(delay)
                                        withContext(Dispatchers.Main) {
                                            hideLoadingScreen(false)
                                            OptixNavUtils.OnBoarding.onBoardingFinished(this@OnboardingActivatingAccountActivity, onBoardingAsset)
                                        }
                                    }
                                }, { throwable ->
                                    hideLoadingScreen(false)
                                    Toast.makeText(this, "Unable to activate the account. Please contact the admin for assistance.", Toast.LENGTH_SHORT).show()
                                })
                )
            }
        } else {
            Toast.makeText(context, "Unable to activate the account. Please contact the admin for assistance.", Toast.LENGTH_SHORT).show()
            // Without assets there is nothing to activate, so the session is ended.
            logout()
        }
    }

    override fun onDestroy() {
        // Disposing and cancelling before super ensures no success callback or delayed navigation
        // runs afterwards.
        disposable.dispose()
        job.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Sends the toolbar up arrow into the same logout dialog as the system back
                // button.
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back never closes this screen directly; the user must confirm logging out.
        showLogoutDialog()
    }

    private fun showLogoutDialog() {
        val dialogCreator = Dialogs.DialogCreator(this)
        dialogCreator.alert(
                getString(R.string.VenueListActivity_logout_title),
                String.format(
                        getString(R.string.VenueListActivity_logout_description),
                        APIAuthService.getCachedEmailAddress(this@OnboardingActivatingAccountActivity)
                )
        )
        // The empty cancel handler just dismisses the dialog and keeps the user on this screen.
        dialogCreator.withCancel { _, _ -> }
        dialogCreator.withPositive(getString(R.string.VenueListActivity_logout_ok)) { _, _ ->
            AmplitudeAnalytics.trackEvent(this@OnboardingActivatingAccountActivity, "Onboarding Welcome Logout Pressed")
            logout()
        }
        dialogCreator.show()
    }
}
