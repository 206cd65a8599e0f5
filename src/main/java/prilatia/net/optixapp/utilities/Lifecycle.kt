package prilatia.net.optixapp.utilities

/**
 * The contract between a screen (View) and its view model: the screen attaches itself when it
 * shows and detaches when it hides; the view model talks to it only while attached.
 */
interface Lifecycle {
    interface View

    interface ViewModel {
        fun onViewAttached(callback: View)
        fun onViewDetached()
    }
}
