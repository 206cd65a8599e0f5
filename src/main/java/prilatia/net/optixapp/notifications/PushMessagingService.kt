package prilatia.net.optixapp.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import prilatia.net.optixapp.services.MyFireBaseTokenService

/** Receives the app's push messages and hands each to NotificationHandlerService; a new token is stored. */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotificationHandlerService.handleMessage(this, remoteMessage)
    }

    override fun onNewToken(token: String) {
        MyFireBaseTokenService.sync(this)
    }
}
