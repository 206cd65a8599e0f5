/*
 * Loads the member's plans along with the user's admin organizations and a flag for public venue
 * plans, then passes all three to the attached view. The Rx chain runs organizations, then venue
 * plans, then member plans, storing intermediate results in fields that the final callback reads.
 * No scheduler is applied to the chain here. Detaching clears the view and disposes pending work.
 */
package prilatia.net.optixapp.activities.plans

import android.content.Intent

import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.VenueRepository

class PlanViewModel(val intent: Intent?,
                    val venueRepository: VenueRepository,
                    val userRepository: UserRepository,
                    val plansRepository: PlansRepository,
                    val teamRepository: TeamRepository
)

    : PlanLifecycle.ViewModel {

    private var view: PlanLifecycle.View? = null
    var publicPlanExists = false
    private val disposable: io.reactivex.disposables.CompositeDisposable = io.reactivex.disposables.CompositeDisposable()
    /**
     * Filled by the first step of getMemberPlans and read in its success callback.
     */
    var adminTeamList: List<Organization> = emptyList()

    override fun onViewAttached(callback: Lifecycle.View) {

        view = callback as PlanLifecycle.View

    }

    override fun onViewDetached() {
        view = null
        disposable.clear()
    }

    override fun getMemberPlans() {

        view?.showRefreshing(true, false)

        disposable.add(teamRepository.getUserOrganizations(true, true).flatMap {

            this.adminTeamList = it
            plansRepository.getVenuePlans(venueRepository.venueId)

        }.flatMap {


            // True if any venue plan has privatePlan equal to 0; it is never reset, so it stays
            // true after one such load.
            for (plan in it) {

                if (plan.privatePlan == 0) {

                    publicPlanExists = true

                }

            }

            plansRepository.getMemberPlans()


        }.subscribe({



            view?.showRefreshing(false, false)
            view?.showMemberPlans(it, publicPlanExists, this.adminTeamList)

        }, { t ->

            handleErrors(t)

        }))

    }

    /**
     * API errors show their code and detail, others show -999 with generic text; the spinner is
     * then hidden.
     */
    private fun handleErrors(t: Throwable) {

        t?.let {

            if(it is ApiRequestException) {

                view?.showError(it.code, "Error on obtaining plan information.", it.detail)

            } else {

                view?.showError(-999, "Error on obtaining plan information.", "Error occurred while refreshing venue profile")

            }


        }


        view?.showRefreshing(false, false)


    }


}
