/*
 * A started service that opens a deep link passed in its start intent. getIntent stores the link
 * as an extra, and onStartCommand hands it to GenericPushMessage.
 */
package prilatia.net.optixapp.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import prilatia.net.optixapp.notifications.GenericPushMessage

class GenericNotificationDeepLinkService : Service() {

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder {
        // The service can only be started, so any attempt to bind to it throws.
        throw IllegalArgumentException("Not possible to bind.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val link  = intent?.getStringExtra(LINK)

        if (link != null) {
            GenericPushMessage.openSharedDeepLinks(link, applicationContext)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    companion object {

        private const val LINK = "link"

        @JvmStatic
        fun getIntent(context: Context, link: String?): Intent {
            val intent = Intent(context, GenericNotificationDeepLinkService::class.java)
            // A null link is stored as an empty string, so onStartCommand always reads a non-null
            // value and forwards it.
            intent.putExtra(LINK, link ?: "")
            return intent
        }
    }
}
