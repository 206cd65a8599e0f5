/*
 * Names a client and an identifier, and carries a JSON context object along with them.
 */
package prilatia.net.optixapp.canvas.data

import org.json.JSONObject

data class CanvasOpenCommand(
        override val command: String,
        val clientId: String,
        val identifier: String,
        val context: JSONObject
): CanvasCommand()
