/*
 * Inflates a fixed layout; setType later sets the message type and an optional button on it.
 */
package prilatia.net.optixapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import prilatia.net.optixapp.R
import prilatia.net.optixapp.widgets.WarningMessageLayout

/** A message that fills the space of an empty list, with an optional button that acts on it. */
class FullsizeMessageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_fullsize_message, container, false)

    /**
     * Does nothing if called before the view exists. A null buttonText hides the button. A null
     * action leaves a listener that does nothing.
     */
    fun setType(type: WarningMessageLayout.MessageType, buttonText: String? = null, action: (() -> Unit)? = null) {
        val view = view ?: return
        view.findViewById<WarningMessageLayout>(R.id.warningMessage).setType(type)
        val button = view.findViewById<Button>(R.id.messageButton)
        button.visibility = if (buttonText == null) View.GONE else View.VISIBLE
        button.text = buttonText
        button.setOnClickListener { action?.invoke() }
    }
}
