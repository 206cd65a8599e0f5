/*
 * Carries an action link's command name, label text and disabled flag.
 */
package prilatia.net.optixapp.canvas.data

data class CanvasActionLinkCommand(
        override val command: String,
        val text: String,
        val disabled: Boolean
): CanvasCommand()
