/*
 * Connects an activity to the NPS survey flow. onAttach injects the repository, builds the view
 * model and registers this object as its view, and onDetach unregisters it. As the view, this
 * object shows the score dialog, reports a finished survey or shows an error. Answers and
 * dismissals from the dialog go back to the view model and are logged as analytics events. A
 * rating of 8 or more on a finished survey starts the in-app store review flow.
 */
package prilatia.net.optixapp.user.survey

import android.widget.Toast
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogButton
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.analytics.Analytics

/**
 * Shows a survey to our client to request rating and suggestions
 */
class NPSActivityDelegate: NPSLifecycle.View, NPSDialogFragment.NPSScoreDialogInterface {

    lateinit private var activity: GenericActivity
    @Inject
    lateinit var userRepository: UserRepository
    lateinit private var viewModel: NPSViewModel

    /**
     * This must run before any other call, because the lateinit activity, repository and view
     * model are all set here. Injection has to come before the view model is built, since the view
     * model takes the repository.
     */
    fun onAttach(activity: GenericActivity){
        this.activity = activity

        //DI
        (PrilatiaApplication.appComponent(activity)).inject(this)
        viewModel = NPSViewModel(userRepository)

        viewModel.onViewAttached(this)
    }

    fun onDetach(){
        viewModel.onViewDetached()

    }

    override fun showNPSScoreDialog(question: SurveyQuestion) {
        val fragmentManager = activity.supportFragmentManager
        // Checking the tag first means that a repeated request shows nothing new while a fragment
        // tagged npsScore is still in the fragment manager.
        val fragmentExists = fragmentManager.findFragmentByTag("npsScore")
        if (fragmentExists == null){
            val dialog = NPSDialogFragment.newInstance(question)
            dialog.setDialogInterface(this)
            dialog.show(fragmentManager, "npsScore")
        }
    }

    override fun onAnswer(dialog: NPSDialogFragment, rating: Int, feedback: String?) {
        // The rating is sent as its decimal string, so 9 becomes "9". The flag is false here and
        // true in onDismiss, which separates an answer from a decline.
        viewModel.answerSurveyQuestion("$rating", feedback, false)

        val analyticsData = hashMapOf("action" to "answered")
        Analytics.getInstance(activity).trackEvent("nps_score", analyticsData)
    }

    override fun onDismiss(dialog: NPSDialogFragment) {
        viewModel.answerSurveyQuestion("", "", true)

        val analyticsData = hashMapOf("action" to "declined")
        Analytics.getInstance(activity).trackEvent("nps_score", analyticsData)
    }

    override fun surveyAnswered(message: String, rating: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // Ratings of 8 or higher, such as 8 or 9, lead on to the store review prompt. A rating of
        // 7 or lower only gets the toast.
        if (rating >= 8) {
            openGoogleStoreReview()
        }
    }

    fun openGoogleStoreReview() {
        val reviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()
        // The review info exists only once the request task completes. A failed request gets no
        // follow-up.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result
                val flow: Task<Void> = reviewManager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    //Kind of useless but that is the way google plays service works
                }

            } else {
                task.exception
            }
        }
    }

    override fun showNPSError(throwable: Throwable) {
        val buttonText = activity.getString(R.string.apiError_OK)
        val buttons = ApiErrorDialogButton(buttonText, Runnable { })
        // An API error passes its own code, message, detail and extra info into the dialog. Any
        // other throwable is shown with code 999, a fixed message and an empty extra map.
        if (throwable is ApiRequestException){
            ApiErrorDialogUtil(activity, throwable.code, throwable.errorMessage,
                throwable.detail, null, buttons, null, null, throwable.extraInfo)
        } else {
            ApiErrorDialogUtil(activity, 999, "Error processing survey.",
                throwable.message, null, buttons, null, null, HashMap<String, String>())
        }
    }
}
