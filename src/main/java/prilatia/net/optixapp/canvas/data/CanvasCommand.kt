package prilatia.net.optixapp.canvas.data

/** A command that a canvas page sends to the app through its JavaScript bridge. */
abstract class CanvasCommand {
    abstract val command: String
}
