/*
 * Builds a new team as an Organization that starts with id -1, lets the view set its name, and
 * then creates or deletes it through TeamRepository. Each outcome is logged to AmplitudeAnalytics
 * and errors are routed to the view. onViewAttached must run before createTeam or deleteTeam,
 * because the lateinit disposable only exists after attaching. Detaching clears the subscriptions,
 * so callbacks from pending requests no longer reach the view.
 */
package prilatia.net.optixapp.teams.ui

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

class TeamCreateDetailViewModel(private val app: PrilatiaApplication, private val teamRepository: TeamRepository) : TeamCreateDetailLifecycle.ViewModel {

    /**
     * A new container is created on every attach. Using it before the first attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var disposable: CompositeDisposable
    private var view: TeamCreateDetailLifecycle.View? = null
    override var team: Organization = Organization(-1)
        private set

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as TeamCreateDetailLifecycle.View?
        disposable = CompositeDisposable()
    }

    //Call All your unsubscription here
    override fun onViewDetached() {
        this.disposable.clear()
        this.view = null
    }

    override fun setTeamName(name: String) {
        team.name = name
    }

    override fun createTeam() {
        view?.showRefreshing(true, false)
        val orgName = team.name
        val user = APIAuthService.getAuthenticatedUser(app)
        disposable.add(
        teamRepository.addTeam(orgName, user)
                .subscribe({
                    AmplitudeAnalytics.trackEvent(app, "Teams Create Detail - Add Team Success")
                    // Storing the returned team means a later deleteTeam uses that team's
                    // organizationId.
                    this.team = it
                    view?.teamAdded()
                }, {
                    // Only ApiRequestException failures are sent to analytics, because they carry
                    // code, message and detail. Every failure still goes to handleErrors.
                    if(it is ApiRequestException){
                        val code = it.code
                        val message = it.errorMessage
                        val detail = it.detail
                        AmplitudeAnalytics.trackError(app, "Teams Create Detail - Add Team Failed", code, message, detail)
                    }
                    handleErrors(it)
                },{
                    // RxJava calls either onComplete or onError, so the spinner is hidden here on
                    // success and in handleErrors on failure.
                    view?.showRefreshing(false, false)
                }))
    }

    override fun deleteTeam() {
        view?.showRefreshing(true, false)
        // On success only an analytics event is logged; the view gets no callback other than the
        // spinner being hidden.
        disposable.add(
            teamRepository.deleteTeam(this.team.organizationId).subscribe({ orgTeam ->
            AmplitudeAnalytics.trackEvent(app, "Teams Create Detail - Team Deleted Success")
        }, {t ->
            if(t is ApiRequestException){
                val code = t.code
                val message = t.errorMessage
                val detail = t.detail
                AmplitudeAnalytics.trackError(app, "Teams Create Detail - Team Deleted Failed", code, message, detail)
            }
            handleErrors(t)
        }, {
            view?.showRefreshing(false, false)
        }))
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // -999 marks errors that carry no API code.
            view?.showError(-999, "Error on creating team", "Error occurred while creating team")
        }

        view?.showRefreshing(false, false)
    }
}
