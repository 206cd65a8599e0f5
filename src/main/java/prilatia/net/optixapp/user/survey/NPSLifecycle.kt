package prilatia.net.optixapp.user.survey

import prilatia.net.optixapp.utilities.Lifecycle

interface NPSLifecycle {

    interface View : Lifecycle.View {
        fun showNPSScoreDialog(question: SurveyQuestion)
        fun surveyAnswered(message: String, rating: Int)
        fun showNPSError(throwable: Throwable)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /** Sends the answer (or the decline) to the question that was shown. */
        fun answerSurveyQuestion(answer1: String, answer2: String?, declined: Boolean)
    }
}
