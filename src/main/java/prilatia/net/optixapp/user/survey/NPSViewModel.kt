package prilatia.net.optixapp.user.survey

import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import timber.log.Timber

/**
 * Asks the server for the organization's survey question when the screen attaches, has the screen
 * show it, and sends the member's answer or decline back.
 */
class NPSViewModel(private val userRepository: UserRepository) : NPSLifecycle.ViewModel {

    private var view: NPSLifecycle.View? = null
    private val disposable = CompositeDisposable()
    private var question: SurveyQuestion? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as NPSLifecycle.View
        // No question (none asked, or already answered) completes empty: nothing is shown.
        disposable.add(userRepository.obtainSurveyQuestion()
            .subscribe({
                question = it
                view?.showNPSScoreDialog(it)
            }, { Timber.e(it, "Survey question not loaded") }))
    }

    override fun onViewDetached() {
        view = null
        disposable.clear()
    }

    override fun answerSurveyQuestion(answer1: String, answer2: String?, declined: Boolean) {
        val question = question ?: return
        disposable.add(userRepository.answerSurveyQuestion(question, answer1, answer2 ?: "", declined)
            .subscribe({ saved ->
                val context = PrilatiaApplication.getAppContext()
                if (!saved) {
                    view?.showNPSError(Exception(context.getString(R.string.nps_not_saved)))
                } else if (!declined) {
                    view?.surveyAnswered(context.getString(R.string.nps_thanks), answer1.toInt())
                }
            }, { view?.showNPSError(it) }))
    }
}
