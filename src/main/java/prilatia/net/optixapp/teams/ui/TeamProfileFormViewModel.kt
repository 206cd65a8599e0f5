/*
 * Backs the team profile edit form: it takes the team from the launching intent, applies edited
 * text fields or a new logo image to it, and sends each change through TeamRepository. initState
 * must run first to supply the team. onViewAttached must run before any update because it creates
 * the CompositeDisposable that each request joins. onViewDetached clears those subscriptions and
 * drops the view. Progress and failures reach the view through showRefreshing and showError, with
 * handleErrors turning any failure into an error display.
 */
package prilatia.net.optixapp.teams.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.services.ImageUploadService
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics

class TeamProfileFormViewModel(private val app: PrilatiaApplication,
                               private val teamRepository: TeamRepository)
    : TeamProfileFormLifecycle.ViewModel {

    private var team: Organization? = null
    private var view: TeamProfileFormLifecycle.View? = null
    /**
     * Created anew on each attach, so calling an update method before onViewAttached throws
     * because this is still uninitialised.
     */
    private lateinit var disposable: CompositeDisposable

    /**
     * Kept so both the success and error handlers can delete the picked image through
     * ImageUploadService once the upload ends.
     */
    private var logoUri: Uri? = null

    override fun initState(intent: Intent?) {
        if (intent == null || intent.extras == null) return
        intent.extras!!.run {
            if (containsKey("team")) {
                // Without a "team" extra the field stays null, and the later team!! calls throw.
                team = getParcelable("team")
            }
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as TeamProfileFormLifecycle.View
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    override fun getTeam(): Organization? = team

    override fun updateProfileDetail(specialties: MutableList<String>,
                                     industry: String,
                                     website: String,
                                     twitter: String,
                                     about: String,
                                     headquarterCity: String) {
        view?.showRefreshing(true, true)
        // The held team is changed in place before the request goes out, so getTeam returns the
        // new values even if the update fails.
        team!!.apply {
            this.industry = industry.trim()
            profile = about.trim()
            this.website = website.trim()
            this.twitter = twitter.trim()
            this.specialties = specialties
            headquarter = headquarterCity.trim()
        }
        disposable.add(teamRepository.updateTeam(team!!)
                .subscribe({
                    AmplitudeAnalytics.trackEvent(app, "Team Profile Form - Update Profile Detail Success")
                }, {
                    if (it is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app,
                                "Team Profile Form - Update Profile Detail Failed",
                                it.code,
                                it.errorMessage,
                                it.detail)
                    }
                    handleErrors(it)
                }, {
                    // The spinner is stopped here only on completion; on error handleErrors stops
                    // it instead.
                    view?.showRefreshing(false, true)
                })
        )
    }

    override fun setTeamLogo(uri: Uri) {
        // With no attached view nothing happens, not even storing the uri.
        view ?: return
        view!!.showRefreshing(true, true)
        logoUri = uri
        try {
            // Decoding is bounded to 1280x1280. A null result shows an error without sending a request.
            var bitmap = PhotoUtil.decodeSampledBitmapFromUri(app, uri, 1280, 1280)
                    ?: return handleErrors(IllegalArgumentException("Unreadable image"))
            disposable.add(teamRepository.setTeamLogo(team!!.organizationId, bitmap)
                    .subscribe({ logo ->
                        AmplitudeAnalytics.trackEvent(app, "Team Profile Form - Set Team Logo Success")
                        if (logoUri != null) {
                            ImageUploadService.deleteImage(logoUri!!)
                        }
                        team!!.logo = logo
                    }, {
                        if (it is ApiRequestException) {
                            AmplitudeAnalytics.trackError(app,
                                    "Team Profile Form - Set Team Logo Failed",
                                    it.code,
                                    it.errorMessage,
                                    it.detail)
                        }
                        if (logoUri != null) {
                            ImageUploadService.deleteImage(logoUri!!)
                        }
                        handleErrors(it)
                    }, {
                        view?.showRefreshing(false, false)
                    }))
        } catch (e: Exception) {
            Toast.makeText(app, "Invalid image", Toast.LENGTH_LONG).show()
            view?.showRefreshing(false, false)
        }
    }

    private fun handleErrors(t: Throwable) {
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            // Failures that are not API errors get the fixed code -999 with generic text.
            view?.showError(-999, "Error on updating team profile", "Error occurred while updating team profile")
        }
        view?.showRefreshing(false, false)
    }
}
