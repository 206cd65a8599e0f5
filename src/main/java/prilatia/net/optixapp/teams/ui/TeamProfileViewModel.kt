/*
 * Loads one organization by id through UserRepository each time a view attaches, caching the
 * result for team() and passing it or any error to the view. The single CompositeDisposable lives
 * as long as this object, and detaching clears it, which cancels pending loads but leaves it
 * usable for the next attach.
 */
package prilatia.net.optixapp.teams.ui

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.observeOnMain

class TeamProfileViewModel(private val repo: UserRepository,
                           private val teamId: Int) : TeamProfileLifecycle.ViewModel {

    private val disposable: CompositeDisposable = CompositeDisposable()
    private var view: TeamProfileLifecycle.View? = null

    /**
     * Stays null until a load succeeds.
     */
    private var team: Organization? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as TeamProfileLifecycle.View
        loadTeamProfile()
    }

    override fun onViewDetached() {
        view = null
        disposable.clear()
    }

    override fun loadTeamProfile() {
        disposable.add(repo.getOrganization(teamId)
                .observeOnMain()
                .subscribe({
                    team = it
                    view?.showTeamProfile(it)
                }, {
                    view?.showError(it)
                }))
    }

    override fun team(): Organization? = team

}
