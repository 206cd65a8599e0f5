package prilatia.net.optixapp.services

import android.content.Context

/** What a session brings up to date with the server when it starts (lead: the full set). */
object SyncManager {

    @JvmStatic
    fun syncAllNow(context: Context) {
        AgreeToCustomTermsService.sync(context)
    }
}
