/*
 * Builds Android alert dialogs in a chain. with() makes a DialogCreator around a single
 * AlertDialog.Builder, and each setter writes to that builder and returns the same creator. show()
 * builds and displays the dialog, so it goes last.
 */
package prilatia.net.optixapp.utilities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** Alert dialogs with a title, a message and up to two buttons. */
object Dialogs {

    @JvmStatic
    fun with(context: Context): DialogCreator = DialogCreator(context)

    class DialogCreator(context: Context) {
        private val builder = AlertDialog.Builder(context)

        fun alert(title: String?, message: String?): DialogCreator {
            builder.setTitle(title).setMessage(message)
            return this
        }

        fun withPositive(text: String, action: (DialogInterface, Int) -> Unit): DialogCreator {
            // The lambda is wrapped as the builder's click listener; AlertDialog dismisses itself
            // after a button press.
            builder.setPositiveButton(text) { dialog, which -> action(dialog, which) }
            return this
        }

        // The OK label comes from android.R.string.ok, so it follows the device language.
        fun withOk(action: (DialogInterface, Int) -> Unit): DialogCreator =
                withPositive(builder.context.getString(android.R.string.ok), action)

        // withNegative and withCancel both set the builder's negative button, so a later call
        // replaces the earlier text and action.
        fun withNegative(text: String, action: (DialogInterface, Int) -> Unit): DialogCreator = withCancel(text, action)

        fun withCancel(action: (DialogInterface, Int) -> Unit): DialogCreator =
                withCancel(builder.context.getString(android.R.string.cancel), action)

        fun withCancel(text: String, action: (DialogInterface, Int) -> Unit): DialogCreator {
            builder.setNegativeButton(text) { dialog, which -> action(dialog, which) }
            return this
        }

        fun show(): AlertDialog = builder.show()
    }
}
