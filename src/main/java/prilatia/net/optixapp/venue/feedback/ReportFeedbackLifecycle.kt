package prilatia.net.optixapp.venue.feedback

import android.content.Intent
import java.io.File
import prilatia.net.optixapp.utilities.Lifecycle

interface ReportFeedbackLifecycle {

    /** What can be attached to a report besides the chosen option. */
    enum class Attachment { PICTURE, NOTE, WORKSPACE }

    interface View : Lifecycle.View {
        fun showAttachmentAdded(attachment: Attachment)
        fun setRefreshing(refreshing: Boolean, shouldHide: Boolean, refreshAggregatedFeedback: Boolean)
        fun showIssueSuccessfullyReported()
        fun showIssueReportFailed()
    }

    interface ViewModel : Lifecycle.ViewModel {
        val issue: Issue?
        val noteAttachment: String?
        val overrideLocationId: Int

        /** Takes the issue (and the workspace, if any) that the screen was started with. */
        fun setIssue(intent: Intent?)
        fun getWorkspaceAttachment(): Int
        fun attachPicture(file: File)
        fun attachNote(note: String)
        fun attachWorkspace(workspaceId: Int, overrideLocationId: Int)
        fun onAttachmentActionCancelled()
        fun reportIssue(selectedOption: Int)
    }
}
