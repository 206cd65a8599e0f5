/*
 * Carries a canvas command name plus named parameters that may be null.
 */
package prilatia.net.optixapp.canvas.data

data class CanvasDeepLinkCommand(
        override val command: String,
        val parameters: Map<String, String?>
): CanvasCommand()
