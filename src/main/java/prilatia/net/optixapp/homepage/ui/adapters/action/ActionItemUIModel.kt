package prilatia.net.optixapp.homepage.ui.adapters.action

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.user.model.CheckIn as CheckInStatus

/** A tile of the homepage actions section. */
sealed class ActionItemUIModel {

    /** A placeholder tile while the homepage loads. */
    object Blank : ActionItemUIModel()

    /** The check-in toggle; its status is filled in once it is known. */
    class CheckIn : ActionItemUIModel() {
        var checkIn: CheckInStatus? = null
    }

    class Action(
            val title: String,
            val linkTarget: String?,
            val icon: Int,
            val largeIcon: Int,
            val image: String
    ) : ActionItemUIModel()

    class CanvasAction(val appCanvas: CanvasInfoQuery.AppCanvase, val image: String?) : ActionItemUIModel()
}
