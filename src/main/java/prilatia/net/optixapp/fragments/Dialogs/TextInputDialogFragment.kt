package prilatia.net.optixapp.fragments.Dialogs

import androidx.fragment.app.DialogFragment

/**
 * A dialog asking for one line of text. Only the answer's interface is built so far: the screens
 * of this part that take an answer (settings) open no such dialog.
 */
class TextInputDialogFragment : DialogFragment() {

    /** Gets the text typed into a dialog of dialogType. */
    interface TextInputDialogInterface {
        fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String)
    }
}
