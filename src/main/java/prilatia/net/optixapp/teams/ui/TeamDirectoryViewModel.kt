/*
 * Loads the team directory from the repository each time a view attaches and passes the result, or
 * the error, to that view. Detaching clears the subscriptions and drops the view, so later results
 * are not delivered.
 */
package prilatia.net.optixapp.teams.ui

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxUtils

class TeamDirectoryViewModel(private val teamRepository: TeamRepository) :
    TeamDirectoryLifeCycle.ViewModel {

    /**
     * Created once and reused across attach and detach cycles.
     */
    private var disposable = CompositeDisposable()
    private var view: TeamDirectoryLifeCycle.View? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // The attached view must implement the directory view interface, or this cast throws
        // ClassCastException.
        this.view = callback as TeamDirectoryLifeCycle.View
        loadTeams()
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        view = null
    }

    override fun loadTeams() {
        view?.showRefreshing(true)
        // Added to the container so that onViewDetached can cancel the request.
        disposable.add(
            teamRepository
                .getTeamDirectory()
                .subscribe(
                    {
                        view?.showRefreshing(false)
                        view?.showListOfTeamsList(it)
                    },
                    {
                        view?.showErrorMessage(it)
                    }
                )
        )
    }
}
