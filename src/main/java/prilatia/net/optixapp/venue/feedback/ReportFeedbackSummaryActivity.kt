/*
 * A screen that reports one issue. The starting intent carries a position in Issue.ALL_ISSUES,
 * which the injected view model reads in setIssue, and the activity builds one radio button per
 * option. On Report, any typed note is attached first, then reportIssue gets the chosen option's
 * index. The view model answers through the View callbacks: the screen finishes on success and
 * stays open on failure.
 */
package prilatia.net.optixapp.venue.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity

/** Reports an issue at the selected location: the issue's option, with a note if one is typed. */
class ReportFeedbackSummaryActivity : GenericActivity(), ReportFeedbackLifecycle.View {

    companion object {
        /** The issue at that position of Issue.ALL_ISSUES. */
        @JvmStatic
        fun getStartingIntent(context: Context, issuePosition: Int): Intent =
            Intent(context, ReportFeedbackSummaryActivity::class.java).putExtra("extra:picker_issue_position", issuePosition)
    }

    @Inject
    lateinit var viewModel: ReportFeedbackSummaryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_report_feedback_summary)
        viewModel.onViewAttached(this)
        viewModel.setIssue(intent)
        // The view is attached before setIssue, and the issue must be set after it; the !! throws
        // otherwise.
        val issue = viewModel.issue!!
        setupDefaultToolbar(issue.title)

        val options = findViewById<RadioGroup>(R.id.optionsRadioGroup)
        issue.options.forEachIndexed { index, option ->
            options.addView(RadioButton(this).apply {
                // Ids start at 1 because RadioGroup reports -1 for no selection. Option index 2
                // gets id 3, and the click handler subtracts 1 to get 2 back.
                id = index + 1
                text = option.title
            })
        }
        val note = findViewById<EditText>(R.id.noteEditText)
        findViewById<Button>(R.id.reportButton).setOnClickListener {
            if (options.checkedRadioButtonId == -1) {
                Toast.makeText(this, R.string.report_issue_choose_option, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // A note of only spaces is not attached. The note goes in before reportIssue so that
            // it is part of the report.
            if (note.text.isNotBlank()) viewModel.attachNote(note.text.toString())
            viewModel.reportIssue(options.checkedRadioButtonId - 1)
        }
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /** Nothing more to show: the note stays in its field, and this screen attaches no picture or workspace. */
    override fun showAttachmentAdded(attachment: ReportFeedbackLifecycle.Attachment) {
    }

    override fun setRefreshing(refreshing: Boolean, shouldHide: Boolean, refreshAggregatedFeedback: Boolean) {
        if (refreshing) showLoadingScreen(false) else hideLoadingScreen(false)
    }

    override fun showIssueSuccessfullyReported() {
        Toast.makeText(this, R.string.report_issue_done, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun showIssueReportFailed() {
        Toast.makeText(this, R.string.report_issue_failed, Toast.LENGTH_LONG).show()
    }
}
