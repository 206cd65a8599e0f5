/*
 * Bottom sheet that shows the email it was created with and offers three ways out: register, the
 * invited path, or closing to use a different email. Both buttons call back into the host
 * activity, which must be a LoginEmailActivity, and then close the sheet. Create it through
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

class NewMemberBottomFragment : ScrollableBottomFragment() {

    /**
     * Stays blank if the fragment was created without an "email" argument.
     */
    private var email : String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Logged each time the view is created, and only while a context is attached.
        context?.let {AmplitudeAnalytics.trackEvent(it, "New Member Modal Registered")}
        val view =  inflater.inflate(R.layout.fragment_new_login, container, false)

        email = arguments?.getString("email") ?: ""

        val detailTextView = view.findTextView(R.id.detailTextView)
        // The format string is filled with the email, which may be blank.
        detailTextView.text = String.format(getString(R.string.new_member_bottom_email_address), email)

        val registerButton = view.findViewById<Button>(R.id.registerButton)
        registerButton.setOnClickListener {
            // The cast throws ClassCastException if the host is not a LoginEmailActivity; no
            // callback is made when no activity is attached.
            activity?.apply {
                (this as LoginEmailActivity).loginFromNewMemberBottomFragment()
            }
            // Closes the sheet after the activity has been told, whether or not the callback ran.
            dismiss()
        }

        val invitedButton = view.findViewById<Button>(R.id.invitedButton)
        invitedButton.setOnClickListener {
            activity?.apply {
                (this as LoginEmailActivity).openNewMemberInvitedBottomFragment()
            }
            dismiss()
        }

        val exitTextView = view.findTextView(R.id.exitTextView)
        exitTextView.text = getString(R.string.new_member_bottom_use_different_email_address)
        // Only closes the sheet, so the user stays on the email screen.
        exitTextView.setOnClickListener {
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
        fun newInstance(email: String): NewMemberBottomFragment {

            // Stored under the same "email" key that onCreateView reads, so it survives fragment
            // re-creation.
            val args = Bundle().apply {
                putString("email", email)
            }

            return NewMemberBottomFragment().apply {
                arguments = args
            }
        }
    }
}
