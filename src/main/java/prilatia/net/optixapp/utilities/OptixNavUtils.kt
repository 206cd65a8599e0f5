package prilatia.net.optixapp.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.activities.more.CustomExtensionsActivity
import prilatia.net.optixapp.activities.more.CustomTermsActivity
import prilatia.net.optixapp.activities.more.TermsUpdateActivity
import prilatia.net.optixapp.activities.more.UpgradeRequiredActivity

/** How the app's screens open each other. */
object OptixNavUtils {

    /** Opens the home screen as the only screen of the app. */
    @JvmStatic
    fun navigateToHomeAndClearStack(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** Back to the home screen that is already open, closing the screens above it. */
    @JvmStatic
    fun navigateBackToHomeAndClearTop(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** The start's side screens: terms, the required update and web pages. */
    object Misc {

        /** The organisation's custom terms; accepting them answers CUSTOM_TERMS_RESULT with RESULT_OK. */
        @JvmStatic
        fun openCustomTerms(activity: Activity, venueId: Int) {
            activity.startActivityForResult(CustomTermsActivity.getStartingIntent(activity, venueId),
                    CustomTermsActivity.CUSTOM_TERMS_RESULT)
        }

        /** The venue's updated terms, in place of every other screen until they are accepted. */
        @JvmStatic
        fun openUpdatedTermsAndConditionsScreen(activity: Activity) {
            activity.startActivity(Intent(activity, TermsUpdateActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }

        @JvmStatic
        fun openUpgradeRequiredScreen(activity: Activity) {
            activity.startActivity(Intent(activity, UpgradeRequiredActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }

        /** A web page under the title; one that is not closable can't be left. */
        @JvmStatic
        @JvmOverloads
        fun openCustomExtensions(context: Context, url: String?, title: String?, closable: Boolean = true) {
            context.startActivity(CustomExtensionsActivity.getStartingIntent(context, url, title, closable))
        }
    }
}
