package prilatia.net.optixapp.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Shows an error from the server, or from the app, as a dialog as soon as it is built: the title
 * (or the fallback title when there is none), the message, and the buttons given: btn (a single
 * acknowledgement), btnCancel and btnPositive. The code and the extra details (errorMetaInfo or
 * contextData) are what callers know of the error; the dialog shows title and message.
 */
class ApiErrorDialogUtil @JvmOverloads constructor(
    activity: Activity,
    code: Int = 999,
    title: String?,
    message: String?,
    fallbackTitle: String? = null,
    btn: ApiErrorDialogButton? = null,
    btnCancel: ApiErrorDialogButton? = null,
    btnPositive: ApiErrorDialogButton? = null,
    errorMetaInfo: Map<String, String?>? = null,
    contextData: Map<String, String?>? = null
) {
    constructor(
        activity: Activity,
        code: Int,
        title: String?,
        message: String?,
        fallbackTitle: String?,
        btn: ApiErrorDialogButton?,
        errorMetaInfo: Map<String, String?>?
    ) : this(activity, code, title, message, fallbackTitle, btn, null, null, errorMetaInfo)

    init {
        if (!activity.isFinishing) {
            val builder = AlertDialog.Builder(activity)
                    .setTitle(if (title.isNullOrEmpty()) fallbackTitle else title)
                    .setMessage(message)
                    .setCancelable(btnCancel != null || (btn == null && btnPositive == null))
            btn?.let { builder.setPositiveButton(it.text) { _, _ -> it.action.run() } }
            btnPositive?.let { builder.setPositiveButton(it.text) { _, _ -> it.action.run() } }
            btnCancel?.let { builder.setNegativeButton(it.text) { _, _ -> it.action.run() } }
            builder.show()
        }
    }
}
