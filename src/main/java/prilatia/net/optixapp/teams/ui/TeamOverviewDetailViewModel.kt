/*
 * Drives a team detail screen. It holds one Organization and its member list, runs team and
 * payment repository calls through RxJava, and passes the results to an attached view. The call
 * order is: initState or setTeam supplies the team, then onViewAttached sets the view and creates
 * a fresh CompositeDisposable. After that, request methods may run, and onViewDetached drops the
 * view and clears pending subscriptions. Each request turns the view's refresh indicator on and
 * records a success or failure analytics event. Every error goes through handleErrors, which shows
 * it and turns refreshing off.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent
import android.net.Uri

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.services.ImageUploadService
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

class TeamOverviewDetailViewModel(
    private val app: PrilatiaApplication,
    val teamRepository: TeamRepository,
    val paymentRepository: PaymentRepository
) : TeamOverviewDetailLifecycle.ViewModel {

    /**
     * Non-null only between onViewAttached and onViewDetached; callbacks use safe calls, so
     * results that arrive after detach are ignored.
     */
    private var view: TeamOverviewDetailLifecycle.View? = null
    /**
     * Created anew on each onViewAttached, so requests made before the first attach would find it
     * uninitialized; clearing it on detach disposes every pending request.
     */
    private lateinit var disposable: CompositeDisposable
    /**
     * Kept in a field so both the success and failure callbacks of the logo upload can delete the
     * picked local image.
     */
    private var logoUri: Uri? = null
    private var team: Organization? = null
    /**
     * The same list instance is cleared and refilled, never replaced, so anyone holding the result
     * of getMembers sees the latest members.
     */
    private val members = arrayListOf<User>()


    override fun initState(intent: Intent?) {
        // A null intent, missing extras or a missing "team" key leaves team null, and then every
        // guarded request returns without doing anything.
        val extras = intent?.extras ?: return
        if (extras.containsKey("team")) {
            team = extras.getParcelable<Organization>("team")
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // A callback that does not implement TeamOverviewDetailLifecycle.View makes this cast
        // throw ClassCastException.
        this.view = callback as TeamOverviewDetailLifecycle.View
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun getTeam(): Organization? {
        return this.team
    }

    override fun setTeam(team: Organization) {
        this.team = team
    }

    override fun getMembers(): ArrayList<User> {
        return this.members
    }

    override fun getCardsForOrganization() {
        // Both checks are needed because the request below dereferences team with !! and reports
        // through view.
        if (view == null || team == null) {
            return
        }
        view?.showRefreshing(true, false)
        disposable.add(paymentRepository.getCard(team!!.organizationId, -1)
            .subscribe({ data ->
                AmplitudeAnalytics.trackEvent(app, "Team Overview Detail Screen - Get Cards Success")
                // Refreshing is turned off here when data arrives and again in the completion
                // callback; either one is enough to hide it.
                view?.showRefreshing(false, false)

                // With no cards, the view is told there is no payment method.
                if (data.cards.isEmpty()) {
                    view?.setPaymentMethod(null)
                } else {
                    // Collects the indices of every default card. For cards [A(no), B(default),
                    // C(default)] this gives [1, 2], so setPaymentMethod gets B and then C, and C
                    // is shown last. If cards exist but none is default, setPaymentMethod is not
                    // called at all.
                    val default = arrayListOf<Int>()
                    for (index in data.cards.indices) {
                        if (data.cards[index].defaultCard) {
                            default.add(index)
                        }
                    }

                    for (index in default) {
                        view?.setPaymentMethod(data.cards[index])
                    }
                }
            }, {
                if (it is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app, "Team Overview Detail Screen - Get Cards Failed",
                        it.code, it.errorMessage, it.detail
                    )
                }

                handleErrors(it)
            }) {
                //Completed
                view?.showRefreshing(false, false)
            })
    }

    override fun getTeamDetail() {
        if (view == null || team == null) {
            return
        }
        view?.showRefreshing(true, false)
        disposable.add(teamRepository.getTeamDetail(team!!.organizationId)
            .subscribe({ team ->
                AmplitudeAnalytics.trackEvent(app, "Team Overview Detail Screen - Get Team Detail Success")
                view?.showRefreshing(false, false)
                // The lambda parameter team shadows the field, so this reads the freshly loaded
                // detail. The field is not updated from it.
                if (!team.memberShips.isNullOrEmpty()) {
                    // Only the first membership is used. When memberShips is null or empty, the
                    // view only has refreshing turned off.
                    val membership = team.memberShips?.first() ?: return@subscribe

                    view?.setPrivacyDetails(membership)
                }
            }, {
                if (it is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app, "Team Overview Detail Screen - Get Team Detail Failed",
                        it.code, it.errorMessage, it.detail
                    )
                }

                handleErrors(it)
            })
        )
    }

    override fun getTeamMember() {
        if (view == null || team == null) {
            return
        }
        view?.showRefreshing(true, false)
        disposable.add(teamRepository.getTeamMember(team!!.organizationId)
            .subscribe({ data ->
                AmplitudeAnalytics.trackEvent(app, "Team Overview Detail Screen - Get Team Members Success")
                // The contents are replaced in place, and the count is copied into team.memberSize
                // before the view is asked to redraw the list.
                members.clear()
                members.addAll(data)
                team!!.memberSize = data.size
                view?.setUserList()
            }, {
                if (it is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app, "Team Overview Detail Screen - Get Team Members Failed",
                        it.code, it.errorMessage, it.detail
                    )
                }

                handleErrors(it)
            }) {
                //Completed
                view?.showRefreshing(false, false)
            })
    }

    override fun updateTeamMembership(listOnDirectory: Boolean) {
        view?.showRefreshing(true, false)
        // Unlike the other requests, this one has no completion callback, so refreshing is turned
        // off only by success or by handleErrors.
        disposable.add(teamRepository.updateTeamMembership(team!!.organizationId, listOnDirectory)
            .subscribe({
                AmplitudeAnalytics.trackEvent(app, "Team Overview Detail Screen - List On Directory Success")
                view?.showRefreshing(false, false)
            }, {
                if (it is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app, "Team Overview Detail Screen - List On Directory Failed",
                        it.code, it.errorMessage, it.detail
                    )
                }

                handleErrors(it)
            }))
    }

    override fun deleteTeam() {
        if (view == null || team == null) {
            return
        }
        view?.showRefreshing(true, false)
        disposable.add(teamRepository.deleteTeam(team!!.organizationId)
            .subscribe({
                AmplitudeAnalytics.trackEvent(app, "Team Overview Detail Screen - Delete Team Success")
                // Refreshing is turned off only by the completion callback or by handleErrors, not
                // by this success callback.
                view?.teamDeleted()
            }, {
                if (it is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app, "Team Overview Detail Screen - Delete Team Failed",
                        it.code, it.errorMessage, it.detail
                    )
                }

                handleErrors(it)
            }) {
                view?.showRefreshing(false, false)
            })
    }

    override fun setTeamLogo(uri: Uri) {
        if (view == null || team == null) {
            return
        }
        view?.showRefreshing(true, false)
        // Stored before decoding, so a later success or failure can delete this file.
        logoUri = uri

        // Any exception thrown while decoding the image or starting the upload is caught here and
        // reported to the view through handleErrors.
        try {
            // A null bitmap ends the call here with an error, without uploading and without deleting the picked
            // image.
            val bitmap = PhotoUtil.decodeSampledBitmapFromUri(app, uri, 1280, 1280)
                    ?: return handleErrors(IllegalArgumentException("Unreadable image"))
            // The decoded bitmap, requested with 1280 by 1280 as the size arguments, is uploaded.
            // The returned logo is stored on the local team object.
            disposable.add(teamRepository.setTeamLogo(team!!.organizationId, bitmap)
                .subscribe({ logo ->
                    AmplitudeAnalytics.trackEvent(app, "Team Overview Detail Screen - Set Team Logo Success")
                    //Delete the picked local image here...
                    if (logoUri != null) {
                        ImageUploadService.deleteImage(logoUri!!)
                    }

                    // Only the local Organization is updated here; the view is not told about the
                    // new logo.
                    team!!.logo = logo
                }, {
                    if (it is ApiRequestException) {
                        AmplitudeAnalytics.trackError(
                            app, "Team Overview Detail Screen - Set Team Logo Failed",
                            it.code, it.errorMessage, it.detail
                        )
                    }

                    //Delete the picked local image here...
                    if (logoUri != null) {
                        ImageUploadService.deleteImage(logoUri!!)
                    }

                    handleErrors(it)
                }) {
                    view?.showRefreshing(false, false)
                })
        } catch (e: Exception) {
            handleErrors(e)
        }
    }

    override fun updateProfileDetail(text: String, dialogType: Int) {
        if (view == null || team == null) {
            return
        }
        view?.showRefreshing(true, true)

        // dialogType picks which team field receives text. For example, 8 with "example" sets
        // team.website to "example". Any value outside 7 to 12 changes no field, but the whole
        // team is still sent below.
        when (dialogType) {
            7 -> {
                team!!.name = text
            }
            8 -> {
                team!!.website = text
            }
            9 -> {
                team!!.twitter = text
            }
            10 -> {
                team!!.profile = text
            }
            11 -> {
                team!!.industry = text
            }
            12 -> {
                team!!.headquarter = text
            }
        }

        // The local team is changed before this request, so it keeps the new value whether or not
        // the server accepts it.
        disposable.add(teamRepository.updateTeam(team!!)
            .subscribe({
                AmplitudeAnalytics.trackEvent(
                    app, "Team Overview Detail Screen - Update Team Profile Detail Success")
                view?.updateTeamDetails()
            }, {
                if (it is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app, "Team Overview Detail Screen - Update Team Profile Detail Failed",
                        it.code, it.errorMessage, it.detail
                    )
                }

                handleErrors(it)
            }) {
                view?.showRefreshing(false, false)
            })
    }

    override fun updateSpecialty(specialtyList: ArrayList<String>) {
        if (view == null || team == null) {
            return
        }
        view?.showRefreshing(true, true)
        // Replaces the whole specialties list rather than merging with the old one.
        team?.specialties = specialtyList

        disposable.add(teamRepository.updateTeam(team!!)
            .subscribe({
                AmplitudeAnalytics.trackEvent(app, "Team Overview Detail Screen - Update Specialty Success")
                // Passes the updated team so the view can rebuild its specialty layout from the
                // stored list.
                view?.buildFieldFlexLayout(team)
            }, {
                if (it is ApiRequestException) {
                    AmplitudeAnalytics.trackError(
                        app, "Team Overview Detail Screen - Update Specialty Failed",
                        it.code, it.errorMessage, it.detail
                    )
                }

                handleErrors(it)
            }) {
                view?.showRefreshing(false, false)
            })
    }

    private fun handleErrors(t: Throwable) {
        // API errors show the server's code, message and detail. Any other throwable shows code
        // -999 with a fixed message. In both cases refreshing is turned off, and nothing is shown
        // if the view has already detached.
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            view?.showError(-999, "Error on searching team detail",
                "Error occurred while searching for team details")
        }

        view?.showRefreshing(false, false)
    }

}
