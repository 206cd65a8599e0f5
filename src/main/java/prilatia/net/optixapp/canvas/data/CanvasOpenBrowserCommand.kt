/*
 * Pairs a canvas command name with the URI to open in a browser.
 */
package prilatia.net.optixapp.canvas.data

import android.net.Uri

data class CanvasOpenBrowserCommand(
        override val command: String,
        val url: Uri
): CanvasCommand()
