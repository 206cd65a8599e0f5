package prilatia.net.optixapp.utilities

import android.content.Context
import android.content.Intent
import prilatia.net.optixapp.activities.HomeActivity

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
}
