package prilatia.net.optixapp.venue.feedback

import androidx.appcompat.app.AppCompatActivity

/** Picks the workspace that an issue report is about. */
class WorkspaceSelectorActivity : AppCompatActivity() {

    companion object {
        /** No workspace picked: the report is about the location as a whole. */
        const val DEFAULT_SELECTED_WORKSPACE = -1
    }
}
