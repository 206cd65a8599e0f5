package prilatia.net.optixapp.utilities

/** A button of an error dialog: its text and what it does when pressed. */
class ApiErrorDialogButton(val text: String, val action: Runnable)
