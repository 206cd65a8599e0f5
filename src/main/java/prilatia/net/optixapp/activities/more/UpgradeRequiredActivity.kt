/*
 * Fills the shared message layout with fixed upgrade strings and one button that opens a market:
 * link for this app's package. The secondary button is hidden and back keeps its default
 * behaviour.
 */
package prilatia.net.optixapp.activities.more

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity

/** This version of the app may no longer be used: the way to its store listing. */
class UpgradeRequiredActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_message_screen)

        findViewById<TextView>(R.id.titleTextView).setText(R.string.upgrade_required_title)
        findViewById<TextView>(R.id.messageTextView).setText(R.string.upgrade_required_message)
        val updateButton = findViewById<Button>(R.id.primaryButton)
        updateButton.setText(R.string.upgrade_required_update)
        updateButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        }
        findViewById<View>(R.id.secondaryButton).visibility = View.GONE
    }
}
