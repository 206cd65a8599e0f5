package prilatia.net.optixapp.utilities.snackbar

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

/** A snackbar's button: its label and what it does. */
class SnackbarAction(@StringRes val text: Int, val action: () -> Unit)

/** Shows the message at the bottom of the fragment's view, with the action's button. */
fun Fragment.showSnackbar(@StringRes message: Int, action: SnackbarAction, duration: Int) {
    Snackbar.make(requireView(), message, duration)
        .setAction(action.text) { action.action() }
        .show()
}
