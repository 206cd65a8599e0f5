package prilatia.net.optixapp.utilities

import android.content.Context
import android.content.Intent
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.onboarding.OnboardingActivatingAccountActivity
import prilatia.net.optixapp.onboarding.OnboardingLocationActivity
import prilatia.net.optixapp.onboarding.OnboardingNotificationActivity
import prilatia.net.optixapp.onboarding.OnboardingSectionsOverviewActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets

/** How the app's screens open each other. */
object OptixNavUtils {

    /** Back to the home screen that is already open, closing the screens above it. */
    @JvmStatic
    fun navigateBackToHomeAndClearTop(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** Opens the home screen as the only screen of a new task. */
    @JvmStatic
    fun navigateToHomeAndClearStack(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * The onboarding screens, in order: location, notifications, sections overview, then the
     * account activation (page 2), which ends onboarding.
     */
    object OnBoarding {

        /** Page 0 opens the first onboarding screen, page 2 the activation; skip assets end onboarding at once. */
        @JvmStatic
        fun nextOnBoardingPage(context: Context, page: Int, onBoardingAssets: OnBoardingAssets?) {
            if (onBoardingAssets != null && !onBoardingAssets.onBoardingNeeded) {
                onBoardingFinished(context, onBoardingAssets)
                return
            }
            context.startActivity(if (page == 0) {
                OnboardingLocationActivity.getStartingIntent(context, onBoardingAssets)
            } else {
                OnboardingActivatingAccountActivity.getStartingIntent(context, onBoardingAssets)
            })
        }

        @JvmStatic
        fun openOnBoardingNotification(context: Context, onBoardingAssets: OnBoardingAssets?) {
            context.startActivity(OnboardingNotificationActivity.getStartingIntent(context, onBoardingAssets))
        }

        @JvmStatic
        fun openOnBoardingSectionsOverviewPage(context: Context, onBoardingAssets: OnBoardingAssets?) {
            context.startActivity(OnboardingSectionsOverviewActivity.getStartingIntent(context, onBoardingAssets))
        }

        /** Records that onboarding is done, so that the next start goes straight home, and goes home. */
        @JvmStatic
        fun onBoardingFinished(context: Context, onBoardingAssets: OnBoardingAssets) {
            PersistenceUtil.setOnBoardingDone(context, true)
            navigateToHomeAndClearStack(context)
        }
    }
}
