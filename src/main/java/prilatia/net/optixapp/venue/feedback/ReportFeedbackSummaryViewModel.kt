/*
 * Holds one feedback report's state (the chosen issue, an optional note, picture and workspace)
 * and submits it through the venue repository. setIssue must run first: it reads the issue
 * position and workspace from the starting intent. The attach methods then fill in fields and tell
 * the attached view, and reportIssue sends everything. The temporary picture file is removed after
 * a successful report and whenever the view detaches.
 */
package prilatia.net.optixapp.venue.feedback

import android.content.Intent
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.venue.VenueRepository
import timber.log.Timber

class ReportFeedbackSummaryViewModel @Inject constructor(
    private val app: PrilatiaApplication,
    private val repository: VenueRepository
) : ReportFeedbackLifecycle.ViewModel {
  override var issue: Issue? = null
    private set
  override var noteAttachment: String? = null
    private set
  /**
   * -1 means no override; reportIssue uses this value only when it is above zero, otherwise the
   * repository's selected location id.
   */
  override var overrideLocationId: Int = -1
    private set
  private var currentPhotoPath: String? = null
  private var view: ReportFeedbackLifecycle.View? = null
  private val disposable = CompositeDisposable()
  private var selectedWorkspaceId = WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE

  override fun onViewAttached(callback: Lifecycle.View) {
    view = callback as ReportFeedbackLifecycle.View
  }

  override fun onViewDetached() {
    disposable.clear()
    view = null
    deleteTemporaryPictureFromCache()
  }

  override fun setIssue(intent: Intent?) {
    // The issue position extra is mandatory, and a position outside ALL_ISSUES is rethrown as
    // IllegalArgumentException instead of an index error.
    if (intent == null || !intent.hasExtra("extra:picker_issue_position")) {
      throw IllegalArgumentException("Start this activity with starter methods")
    }
    val position = intent.getIntExtra("extra:picker_issue_position", -1)
    try {
      issue = Issue.ALL_ISSUES[position]
    } catch (e: IndexOutOfBoundsException) {
      throw IllegalArgumentException(
          "You must pass position within bounds of all available issues in ${Issue.ALL_ISSUES}")
    }
    // attachWorkspace ignores ids below zero, so a negative workspace id from the intent keeps the
    // current selection.
    attachWorkspace(
        intent.getIntExtra("workspace_id", WorkspaceSelectorActivity.DEFAULT_SELECTED_WORKSPACE),
        intent.getIntExtra("override_location_id", -1))
  }

  override fun getWorkspaceAttachment(): Int = selectedWorkspaceId

  override fun attachPicture(file: File) {
    currentPhotoPath = file.path
    view?.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.PICTURE)
  }

  override fun attachNote(note: String) {
    noteAttachment = note
    view!!.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.NOTE)
  }

  override fun attachWorkspace(workspaceId: Int, overrideLocationId: Int) {
    // Negative ids leave both the workspace and the override location unchanged; 0 and above are
    // accepted.
    if (workspaceId > -1) {
      selectedWorkspaceId = workspaceId
      this.overrideLocationId = overrideLocationId
      view?.showAttachmentAdded(ReportFeedbackLifecycle.Attachment.WORKSPACE)
    }
  }

  override fun onAttachmentActionCancelled() {
    // Only forgets the path; the file on disk is not removed here.
    currentPhotoPath = null
  }

  override fun reportIssue(selectedOption: Int) {
    // The option must lie in 0 until options.size, so with 3 options, 3 is rejected; issue!!
    // throws if setIssue was never called.
    require(!(selectedOption < 0 || selectedOption >= issue!!.options.size)) { "You must pass valid option." }
    issue = Issue.withSelectedOption(issue, selectedOption)
    // Int.MIN_VALUE marks an issue without a selected option
    require(issue!!.selectedOption != Int.MIN_VALUE) { "You must pass valid option." }
    val updatedIssue = requireNotNull(issue) {"You must first select issue to report."}
    // Null when no picture is attached, so the report goes out without one.
    val picturePath = currentPhotoPath?.let { File(it) }

    // The location comes from the repository first; for example an override of 12 replaces it,
    // while -1 or 0 keeps it.
    disposable.add(
        repository.getSelectedLocationId()
            .flatMap { locationId ->
              repository.reportIssue(updatedIssue, if (overrideLocationId > 0) overrideLocationId else locationId, selectedWorkspaceId, noteAttachment, picturePath) }
            .subscribe(
                {
                  AmplitudeAnalytics.trackEvent(app, "Report an Issue - Success")
                  view?.setRefreshing(false, shouldHide = false, refreshAggregatedFeedback = true)
                  view?.showIssueSuccessfullyReported()
                  // The picture is deleted only on success, so after a failure the same file is
                  // still attached.
                  deleteTemporaryPictureFromCache()
                }
            ) {
              Timber.e(it)
              AmplitudeAnalytics.trackEvent(app, "Report an Issue - Failed")
              view?.setRefreshing(false, shouldHide = false, refreshAggregatedFeedback = false)
              view?.showIssueReportFailed()
            }
    )
    // Turns progress on after the request is subscribed; both callbacks turn it off again.
    view?.setRefreshing(true, shouldHide = false, refreshAggregatedFeedback = true)
  }

  /**
   * Does nothing when no picture path is set or the file is already gone.
   */
  private fun deleteTemporaryPictureFromCache() {
    currentPhotoPath ?. let {
      val temporaryImage = File(it)
      if (temporaryImage.exists()) {
        temporaryImage.delete()
      }
    }
  }
}
