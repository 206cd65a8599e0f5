/*
 * Requires a MobileAppCheckInfo extra, which getStartingIntent puts in, and fills the shared
 * message layout from it. The primary button opens linkTo through
 * OptixNavUtils.Misc.openCustomExtensions and is removed when there is no link. The secondary
 * button goes through onBackPressed, so it and the system back key behave alike. A dismissible
 * message just closes. Any other message calls finishAffinity, which ends this activity and those
 * below it in the task with the same affinity.
 */
package prilatia.net.optixapp.activities.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.MobileAppCheckInfo
import prilatia.net.optixapp.utilities.OptixNavUtils

/**
 * The message that the mobile-app check asks the start to show as a screen: its title and text,
 * its link, and Continue when the message may be dismissed, else Close, which closes the app.
 */
class MobileAppCheckActivity : GenericActivity() {

    private lateinit var info: MobileAppCheckInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_message_screen)
        // The !! throws when the intent carries no info, so this screen can be opened only with
        // getStartingIntent's extra.
        info = intent.getParcelableExtra(EXTRA_INFO)!!

        findViewById<TextView>(R.id.titleTextView).text = info.title
        findViewById<TextView>(R.id.messageTextView).text = info.message

        val linkButton = findViewById<Button>(R.id.primaryButton)
        // Read once into a local so that the null check also holds inside the click listener.
        val linkTo = info.linkTo
        if (linkTo != null) {
            // Without linkText, the button shows the generic more-information string.
            val linkText = info.linkText ?: getString(R.string.mobile_app_check_more_information)
            linkButton.text = linkText
            linkButton.setOnClickListener { OptixNavUtils.Misc.openCustomExtensions(this, linkTo, linkText) }
        } else {
            linkButton.visibility = View.GONE
        }

        val closeButton = findViewById<Button>(R.id.secondaryButton)
        // dismissible is nullable: null is treated like false here and in onBackPressed.
        closeButton.setText(if (info.dismissible == true) R.string.mobile_app_check_continue else R.string.mobile_app_check_close)
        closeButton.setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        if (info.dismissible == true) super.onBackPressed() else finishAffinity()
    }

    companion object {
        private const val EXTRA_INFO = "mobile_app_check_info"

        @JvmStatic
        fun getStartingIntent(context: Context, info: MobileAppCheckInfo): Intent =
                Intent(context, MobileAppCheckActivity::class.java).putExtra(EXTRA_INFO, info)
    }
}
