/*
 * Fetches the Firebase instance token in the background and saves it through PersistenceUtil. sync
 * enqueues the work, and the listener runs when Firebase's task completes.
 */
package prilatia.net.optixapp.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import prilatia.net.optixapp.utilities.PersistenceUtil

class MyFireBaseTokenService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        getFireBaseToken()
    }

    private fun getFireBaseToken() {
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }

                    // A missing result or token is saved as an empty string.
                    val token = task.result?.token ?: ""

                    PersistenceUtil.setFireBaseToken(applicationContext, token)
                })
    }

    companion object {

        internal val JOB_ID = 3232

        @JvmStatic
        fun sync(context: Context) {
            enqueueWork(context, MyFireBaseTokenService::class.java, JOB_ID, Intent(context, MyFireBaseTokenService::class.java))
        }
    }
}
