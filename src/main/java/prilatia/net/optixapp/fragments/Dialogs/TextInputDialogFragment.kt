package prilatia.net.optixapp.fragments.Dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks for one text under a title (and a message when there is one); OK hands it to the activity,
 * a TextInputDialogInterface, with the dialog's type. An empty text is returned only when allowed.
 */
class TextInputDialogFragment : DialogFragment() {

    interface TextInputDialogInterface {
        fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String)
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String, message: String, text: String?, dialogType: Int, inputType: Int,
                        allowEmpty: Boolean, multiLine: Boolean, cancelable: Boolean) = TextInputDialogFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
                putString("text", text)
                putInt("dialogType", dialogType)
                putInt("inputType", if (multiLine) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType)
                putBoolean("allowEmpty", allowEmpty)
            }
            isCancelable = cancelable
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val input = EditText(requireContext())
        input.inputType = args.getInt("inputType")
        input.setText(args.getString("text"))
        return AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message")?.ifEmpty { null })
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val text = input.text.toString()
                    if (text.isNotBlank() || args.getBoolean("allowEmpty")) {
                        (activity as? TextInputDialogInterface)?.onReturnText(this, args.getInt("dialogType"), text)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}
