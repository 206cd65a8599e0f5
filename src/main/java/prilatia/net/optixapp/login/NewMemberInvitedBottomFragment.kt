/*
 * Bottom sheet for the invited path: it shows the email it was created with and lets the user
 * either close it or go ahead and register with that email. The register text calls back into the
 * host activity, which must be a LoginEmailActivity, and then closes the sheet. Create it through
 * newInstance so the "email" argument is set.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class NewMemberInvitedBottomFragment : ScrollableBottomFragment() {

    /**
     * Stays blank if no "email" argument was passed.
     */
    private var email : String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Logged on each view creation, only while a context is attached.
        context?.let {AmplitudeAnalytics.trackEvent(it, "New Member Modal Invited")}

        val view =  inflater.inflate(R.layout.fragment_new_login_invited, container, false)
        email = arguments?.getString("email") ?: ""

        val exitButton = view.findViewById<Button>(R.id.exitButton)
        // Only closes the sheet; nothing is sent to the activity.
        exitButton.setOnClickListener {
            dismiss()
        }

        val detailTextView = view.findTextView(R.id.detailTextView)
        // Both texts are filled with the same email, which may be blank.
        detailTextView.text = String.format(getString(R.string.new_member_invited_different_email), email)

        val registerTextView = view.findTextView(R.id.registerTextView)
        val premessage = getString(R.string.new_member_invited_register_email)
        registerTextView.text = String.format(premessage, email)
        registerTextView.setOnClickListener {
            // Calls the same activity method as NewMemberBottomFragment's register button; the
            // cast throws ClassCastException if the host is not a LoginEmailActivity.
            activity?.apply {
                (this as LoginEmailActivity).loginFromNewMemberBottomFragment()
            }
            dismiss()
        }

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun doneButtonPressed() {

        this.dismiss()
    }

    companion object {

        @JvmStatic
        fun newInstance(email: String): NewMemberInvitedBottomFragment {

            // Uses the "email" key that onCreateView reads back.
            val args = Bundle().apply {
                putString("email", email)
            }

            return NewMemberInvitedBottomFragment().apply {
                arguments = args
            }
        }
    }
}
