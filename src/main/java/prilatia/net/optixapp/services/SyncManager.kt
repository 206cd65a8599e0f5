package prilatia.net.optixapp.services

import android.content.Context

/** What the app brings up to date with the server at the start of each session. */
object SyncManager {

    @JvmStatic
    fun syncAllNow(context: Context) {
        AgreeToCustomTermsService.sync(context)
        MyFireBaseTokenService.sync(context)
    }
}
