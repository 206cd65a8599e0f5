package prilatia.net.optixapp.utilities

import android.content.Context
import android.content.Intent
import prilatia.net.optixapp.activities.HomeActivity

/** How the app's screens open each other. */
object OptixNavUtils {

    /** Back to the home screen that is already open, closing the screens above it. */
    @JvmStatic
    fun navigateBackToHomeAndClearTop(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }
}
