/*
 * Shows an empty-state screen with a title, subtitle, image and optional button. newInstance
 * passes these in as fragment arguments, and onCreateView reads them back. A button tap is
 * forwarded to itemClickListener, which is read at click time, so it can be set before or after
 * the view is created.
 */
package prilatia.net.optixapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.findTextView

class EmptyStateFragment : Fragment() {

    var itemClickListener: EmptyStateButtonClickListener? = null
    private var image = 0
    private var title = ""
    private var subTitle = ""
    private var buttonText = ""

    fun setEmptyStateButtonClickListener(listener: EmptyStateButtonClickListener) {
        itemClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_empty_state, container, false)
        // These are the arguments set by newInstance. When none were set, each field falls back to
        // an empty string or 0.
        val isBundle = arguments
        title = isBundle?.getString("title") ?: ""
        subTitle = isBundle?.getString("subTitle") ?: ""
        image = isBundle?.getInt("image") ?: 0
        buttonText = isBundle?.getString("buttonText") ?: ""
        view.findTextView(R.id.titleTextView).text = title
        view.findTextView(R.id.detailTextView).text = subTitle
        view.findViewById<ImageView>(R.id.imageView).setImageResource(image)
        val buttonView = view.findViewById<Button>(R.id.buttonView)
        // The button is made visible and wired only for a non-empty label. Otherwise its
        // visibility stays as the layout defines it.
        if (buttonText.isNotEmpty()) {
            buttonView.visibility = View.VISIBLE
            buttonView.text = buttonText
            buttonView.setOnClickListener {
                itemClickListener?.buttonClicked()
            }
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

    companion object {
        /**
         * JvmStatic lets Java callers use EmptyStateFragment.newInstance directly. Storing the
         * values in the arguments Bundle lets the framework recreate the fragment with the same
         * content.
         */
        @JvmStatic
        fun newInstance(
            title: String,
            subTitle: String,
            image: Int,
            buttonText: String
        ): EmptyStateFragment {
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("subTitle", subTitle)
            bundle.putInt("image", image)
            bundle.putString("buttonText", buttonText)
            val fragment = EmptyStateFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Implemented by whatever should react to the empty-state button.
     */
    interface EmptyStateButtonClickListener {
        fun buttonClicked()
    }

}
