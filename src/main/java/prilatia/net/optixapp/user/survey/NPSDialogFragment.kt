/*
 * Shows a survey question as a dialog in which the member picks a score on a SeekBar and may add a
 * comment. The question comes from the arguments Bundle set by newInstance. The listener given to
 * setDialogInterface learns the outcome through onAnswer or onDismiss. Each button dismisses the
 * dialog first and then calls the listener. Back or an outside tap reaches onCancel, which reports
 * a decline.
 */
package prilatia.net.optixapp.user.survey

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.findTextView

/**
 * The survey question with a score from 0 to 10 and an optional comment. Sending gives the answer
 * to the listener; "Not now", back or a tap outside give it the decline.
 */
class NPSDialogFragment : DialogFragment() {

    /**
     * Both methods are called after dismiss(), so the listener sees a dialog that is already
     * closing.
     */
    interface NPSScoreDialogInterface {
        fun onAnswer(dialog: NPSDialogFragment, rating: Int, feedback: String?)
        fun onDismiss(dialog: NPSDialogFragment)
    }

    /**
     * Null until setDialogInterface is called. Every call goes through ?., so without a listener
     * the answer is dropped.
     */
    private var dialogInterface: NPSScoreDialogInterface? = null

    fun setDialogInterface(dialogInterface: NPSScoreDialogInterface) {
        this.dialogInterface = dialogInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(R.string.nps_title)
        val view = inflater.inflate(R.layout.dialog_nps_score, container, false)
        // requireArguments throws when the fragment was created without arguments, so create it
        // through newInstance.
        view.findTextView(R.id.questionTextView).text = requireArguments().getParcelable<SurveyQuestion>(QUESTION)?.question
        val scoreTextView = view.findTextView(R.id.scoreTextView)
        val seekBar = view.findViewById<SeekBar>(R.id.scoreSeekBar)
        val sendButton = view.findViewById<Button>(R.id.sendButton)

        // Send waits until the member has chosen a score, 0 included.
        val choose = { score: Int ->
            scoreTextView.text = getString(R.string.nps_score_x, score)
            sendButton.isEnabled = true
        }
        // onProgressChanged fires only when the value changes. A touch on the thumb at its current
        // value, such as 0, still counts through onStartTrackingTouch.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = choose(progress)
            override fun onStartTrackingTouch(bar: SeekBar) = choose(bar.progress)
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        sendButton.setOnClickListener {
            // ifBlank turns an empty or whitespace-only comment, such as "  ", into null for
            // onAnswer.
            val comment = view.findViewById<EditText>(R.id.commentEditText).text.toString()
            dismiss()
            dialogInterface?.onAnswer(this, seekBar.progress, comment.ifBlank { null })
        }
        view.findViewById<Button>(R.id.declineButton).setOnClickListener {
            dismiss()
            dialogInterface?.onDismiss(this)
        }
        return view
    }

    /**
     * Runs for back and outside taps only. The decline button calls dismiss(), which does not
     * reach onCancel, so onDismiss is reported once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dialogInterface?.onDismiss(this)
    }

    companion object {
        private const val QUESTION = "question"

        /**
         * Lets Java callers write NPSDialogFragment.newInstance(question).
         */
        @JvmStatic
        fun newInstance(question: SurveyQuestion): NPSDialogFragment = NPSDialogFragment().apply {
            // Arguments are restored when the fragment is recreated, so the question text survives
            // a rotation.
            arguments = Bundle().apply { putParcelable(QUESTION, question) }
        }
    }
}
