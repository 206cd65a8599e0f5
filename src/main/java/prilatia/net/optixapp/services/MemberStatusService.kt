package prilatia.net.optixapp.services

import android.content.Context

/** Watches the member's status on the server (lead: how often). */
object MemberStatusService {

    @JvmStatic
    fun start(context: Context) {
        MemberStatusCheckService.sync(context)
    }
}
