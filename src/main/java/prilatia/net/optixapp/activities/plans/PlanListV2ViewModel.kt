/*
 * Loads the member's plan list for display and works out two flags the view needs: whether the
 * user administers a team and whether the venue has any plans. getMemberPlans chains account
 * contracts, then, in active-only mode, venue plans, then account plans, and hands the result to
 * the attached view. onViewDetached drops the view and cancels pending loads, so results only
 * reach a view attached through onViewAttached.
 */
package prilatia.net.optixapp.activities.plans

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class PlanListV2ViewModel(private val app: PrilatiaApplication,
                          val venueRepository: VenueRepository,
                          val plansRepository: PlansRepository,
                          val teamRepository: TeamRepository,
                          val userRepository: UserRepository)
    : PlanListV2Lifecycle.ViewModel {

    /**
     * Only ever set to true, never reset, so once a load finds a matching contract it stays true
     * for this instance.
     */
    override var hasAdminTeam = false
    var publicPlanExists = false
    private var view: PlanListV2Lifecycle.View? = null
    private val disposable: io.reactivex.disposables.CompositeDisposable = io.reactivex.disposables.CompositeDisposable()

    override fun onViewAttached(callback: Lifecycle.View) {

        view = callback as PlanListV2Lifecycle.View

    }

    override fun onViewDetached() {
        view = null
        // Disposing pending loads keeps late callbacks off a detached view; clear() leaves the
        // composite usable for later loads.
        disposable.clear()
    }

    override fun getMemberPlans(activeOnly: Boolean) {

        // Both the success and error paths turn this spinner back off.
        view?.showRefreshing(true, false)

        if(activeOnly) {

            disposable.add(userRepository.getAccountContracts().toFlowable().flatMap {

                for (contract in it) {

                    // In active-only mode, only admin contracts on team accounts count.
                    if (contract.isAdmin && contract.account.type == Account.AccountType.TEAM ) {

                        hasAdminTeam = true

                    }

                }
                // This result only sets publicPlanExists; the account plans from the next step are
                // what reach the view.
                plansRepository.getVenuePlans(false)



            }.flatMap {


                publicPlanExists = it.isNotEmpty()

                plansRepository.getAccountPlans(activeOnly)

            }.withDefaultThreading().subscribe( {

                view?.showRefreshing(false, false)
                view?.showMemberPlans(it, publicPlanExists)

            }, { err ->

                handleErrors(err)

            } ))




        } else {

            disposable.add(userRepository.getAccountContracts().toFlowable().flatMap {

                for (contract in it) {

                    // Here any admin contract counts, whatever its account type.
                    if (contract.isAdmin) {

                        hasAdminTeam = true

                    }

                }

                // Venue plans are not fetched here, so publicPlanExists keeps the value an earlier
                // active-only load left, or false if there was none.
                plansRepository.getAccountPlans(activeOnly)

            }.withDefaultThreading().subscribe( {

                view?.showRefreshing(false, false)
                view?.showMemberPlans(it, publicPlanExists)

            }, { err ->

                handleErrors(err)

            } ))

        }

    }

    /**
     * API errors pass their own code and detail, anything else gets -999 and generic text; the
     * spinner is hidden either way, and nothing is shown if no view is attached.
     */
    private fun handleErrors(t: Throwable) {

        t?.let {

            if(it is ApiRequestException) {

                view?.showError(it.code, "Error on obtaining plan information.", it.detail)

            } else {

                view?.showError(-999, "Error on obtaining plan information.", "Error occurred while refreshing plans")

            }


        }

        view?.showRefreshing(false, false)


    }


}
