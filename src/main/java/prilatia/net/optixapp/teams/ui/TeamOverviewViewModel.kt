/*
 * Fetches the user's organizations for the team overview, reports success and failure to analytics
 * and passes the result or error to the view. onViewAttached must be called before
 * getUserOrganizations, because the disposable container is lateinit and only created on attach.
 * Each attach creates a new container and each detach clears it and drops the view. The refresh
 * indicator is turned off either when the stream completes or in the error handler.
 */
package prilatia.net.optixapp.teams.ui

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.HashMap

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

class TeamOverviewViewModel(private val app: PrilatiaApplication, private val teamRepository: TeamRepository) : TeamOverviewLifecycle.ViewModel  {


    private var view: TeamOverviewLifecycle.View? = null
    private lateinit var disposable: CompositeDisposable

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as TeamOverviewLifecycle.View
        // A fresh container on each attach replaces the one cleared by the last detach.
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun getUserOrganizations() {
        view?.showRefreshing(true, false)
        disposable.add(teamRepository
            .getUserOrganizations(false)
            .subscribe(
                {
                    AmplitudeAnalytics.trackEvent(app, "Teams Overview - Team Load Success")
                    // Each emitted list is copied into an ArrayList before it reaches the view.
                    view?.showOrganizations(ArrayList(it))},
                {
                    handleErrors(it)
                },
                {
                    // The completion callback turns off the refresh indicator on success. Rx does
                    // not call it after an error.
                    view?.showRefreshing(false, false)
                })
        )
    }

    private fun handleErrors(throwable: Throwable) {
        if (throwable is ApiRequestException) {
            // API failures give the view their own code, message and detail, and send the same
            // values to analytics.
            view?.showError(throwable.code, throwable.errorMessage, throwable.detail)

            val properties = HashMap<String, String>()
            // The analytics properties map holds only strings, so the numeric code is converted.
            properties["code"] = "${throwable.code}"
            properties["message"] = throwable.errorMessage
            properties["detail"] = throwable.detail
            AmplitudeAnalytics.trackEvent(app, "Teams Overview - Team Load Failed", properties)
        } else {
            // Any other throwable gets a fixed code and generic text, and no failure event is
            // tracked.
            view?.showError(-999, "Error on searching team", "Error occurred while searching for team details")
        }
        // Needed here because onComplete is skipped after an error, so the indicator would
        // otherwise stay on.
        view?.showRefreshing(false, false)
    }


}
