/*
 * Builds an AlertDialog around one EditText from the values that newInstance stores in the
 * fragment's arguments. Because everything lives in the arguments, a dialog recreated by the
 * system is rebuilt the same way. OK passes the text and the dialog type back to the hosting
 * activity. Cancel only closes the dialog.
 */
package prilatia.net.optixapp.fragments.Dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks for one line (or more) of text under a title and a message; OK hands the text to the
 * screen that shows it (a TextInputDialogInterface), with the dialog type it was opened with.
 */
class TextInputDialogFragment : DialogFragment() {

    /**
     * Implemented by the activity, not by a parent fragment. If the activity does not implement
     * it, the text is dropped.
     */
    interface TextInputDialogInterface {
        fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val input = EditText(requireContext())
        // The caller's input type is combined with the sentence-capitalisation flag when
        // capitalize is set, so TYPE_CLASS_TEXT becomes TYPE_CLASS_TEXT or CAP_SENTENCES.
        input.inputType = args.getInt(INPUT_TYPE) or
                (if (args.getBoolean(CAPITALIZE)) InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else 0)
        input.setText(args.getString(TEXT))
        // Set on the DialogFragment itself, so it governs back presses and taps outside the
        // dialog.
        isCancelable = args.getBoolean(CANCELABLE)
        return AlertDialog.Builder(requireContext())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val text = input.text.toString()
                    // Blank text such as "   " is passed on only when allowEmpty was set. Either
                    // way, the button closes the dialog.
                    if (text.isNotBlank() || args.getBoolean(ALLOW_EMPTY)) {
                        (activity as? TextInputDialogInterface)?.onReturnText(this, args.getInt(TYPE), text)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val TEXT = "text"
        private const val TYPE = "dialog_type"
        private const val INPUT_TYPE = "input_type"
        private const val CAPITALIZE = "capitalize"
        private const val ALLOW_EMPTY = "allow_empty"
        private const val CANCELABLE = "cancelable"

        fun newInstance(title: String, message: String, text: String?, dialogType: Int, inputType: Int,
                        capitalize: Boolean, allowEmpty: Boolean, cancelable: Boolean): TextInputDialogFragment {
            val fragment = TextInputDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, message)
                putString(TEXT, text)
                putInt(TYPE, dialogType)
                putInt(INPUT_TYPE, inputType)
                putBoolean(CAPITALIZE, capitalize)
                putBoolean(ALLOW_EMPTY, allowEmpty)
                putBoolean(CANCELABLE, cancelable)
            }
            return fragment
        }
    }
}
