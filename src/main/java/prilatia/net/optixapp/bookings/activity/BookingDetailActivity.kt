/*
 * Shows one booking and routes the user's actions on it to a BookingDetailViewModel built in
 * onCreate from the starting intent. The view model calls back into showParticipants,
 * showSkypeMeetingLayout, showRefreshing, onBookingCancelled and showError. showParticipants fills
 * the header, decides which action rows the current user sees, and wires their clicks back to the
 * view model. Editing opens BookingEditActivity for a result: a saved edit detaches and reattaches
 * the view so the attach path runs again, and a cancel made there closes this screen.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.active.ExtendBookingDialogFragment
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.venue.VenueRepository

/**
 * One booking: its time, resource, online meeting and participants. Its owner can edit, extend
 * (while it runs) and cancel it (end it once started); an invitee answers the invitation.
 */
class BookingDetailActivity : GenericActivity(), BookingDetailLifecycle.View {

    @Inject lateinit var timeSource: TimeSource
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var bookingsRepository: BookingsRepository

    private lateinit var viewModel: BookingDetailLifecycle.ViewModel
    private lateinit var progressBar: View

    companion object {
        private const val EDIT_REQUEST_CODE = 41

        /**
         * The booking travels under "booking" and may be null; "new_booking" carries the flag.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, booking: BookingInfo?, newBooking: Boolean): Intent =
                Intent(context, BookingDetailActivity::class.java).putExtra("booking", booking).putExtra("new_booking", newBooking)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_detail)
        // Injection has to come before the view model is built, because it is handed the lateinit
        // fields, and reading one before injection throws.
        PrilatiaApplication.appComponent(this).inject(this)
        setupDefaultToolbar(R.string.activityBookingDetailActivity_title)
        progressBar = findViewById(R.id.progressBar)
        viewModel = BookingDetailViewModel(intent, application as PrilatiaApplication, timeSource, venueRepository, bookingsRepository)
        // Attached only after progressBar is found, since showRefreshing and showError use it.
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showParticipants(bookingInfo: BookingInfo) {
        // The signed-in user's id; it decides ownership and whether the user is among the
        // invitees.
        val me = APIAuthService.getUserId(this)
        val timeZone = AppUtil.getSelectedVenueLocationTimezone(this)
        // A booking without a title shows its resource name instead.
        findViewById<TextView>(R.id.booking_detail_title).text = bookingInfo.bookingTitle ?: bookingInfo.wsName
        findViewById<TextView>(R.id.booking_detail_resource).text = bookingInfo.wsName
        findViewById<TextView>(R.id.booking_detail_time).text = AppUtil.dateStringDDDMMMDD(this, bookingInfo.checkinTime, timeZone) + ", " +
                AppUtil.timeStringWithTimezone(this, bookingInfo.checkinTime, timeZone) + " - " +
                AppUtil.timeStringWithTimezone(this, bookingInfo.checkoutTime, timeZone)
        val invitees = findViewById<TextView>(R.id.booking_detail_invitees)
        // With no participants the row is hidden; a tap lists them and passes the owner's id
        // along.
        invitees.visibility = if (bookingInfo.participants.isEmpty()) View.GONE else View.VISIBLE
        invitees.text = getString(R.string.activityBookingDetailActivity_invitees_count, bookingInfo.participants.size)
        invitees.setOnClickListener { OptixNavUtils.Bookings.showInvitees(this, bookingInfo.participants, bookingInfo.userId) }

        val owner = bookingInfo.userId == me
        val now = timeSource.currentTimeSeconds()
        // The invitation answers appear only for someone who is not the owner but is listed as a
        // participant; each button sends its own status.
        findViewById<View>(R.id.booking_detail_invitation_layout).visibility =
                if (!owner && bookingInfo.participants.any { it.userId == me }) View.VISIBLE else View.GONE
        findViewById<View>(R.id.booking_detail_accept).setOnClickListener { viewModel.changeBookingInvitation(InviteeStatus.ATTENDING) }
        findViewById<View>(R.id.booking_detail_maybe).setOnClickListener { viewModel.changeBookingInvitation(InviteeStatus.MAYBE) }
        findViewById<View>(R.id.booking_detail_decline).setOnClickListener { viewModel.changeBookingInvitation(InviteeStatus.NOT_ATTENDING) }

        // Owner actions stay only while checkoutTime is still ahead. With checkoutTime 5000 and
        // now 5000, the row is hidden.
        findViewById<View>(R.id.booking_detail_owner_layout).visibility = if (owner && bookingInfo.checkoutTime > now) View.VISIBLE else View.GONE
        val cancel = findViewById<Button>(R.id.booking_detail_cancel)
        // The strict test means that at now == checkinTime the label still reads cancel, while the
        // extend button below (<=) is already shown.
        cancel.setText(if (bookingInfo.checkinTime < now) R.string.activityBookingDetailActivity_end else R.string.activityBookingDetailActivity_cancel)
        cancel.setOnClickListener {
            // Progress shows before the request, and false asks for this booking alone rather than
            // several.
            showRefreshing(true, true)
            viewModel.cancelBooking(false)
        }
        // The edit result comes back in onActivityResult under EDIT_REQUEST_CODE.
        findViewById<View>(R.id.booking_detail_edit).setOnClickListener {
            startActivityForResult(BookingEditActivity.getStartingIntent(this, bookingInfo, false), EDIT_REQUEST_CODE)
        }
        val extend = findViewById<View>(R.id.booking_detail_extend)
        extend.visibility = if (bookingInfo.checkinTime <= now) View.VISIBLE else View.GONE
        extend.setOnClickListener {
            ExtendBookingDialogFragment.newInstance(bookingInfo).show(supportFragmentManager, "extend_booking")
        }
    }

    /** A saved edit shows the booking as the server now holds it; a booking cancelled there closes the detail. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests, and edits left without saving, change nothing here.
        if (requestCode != EDIT_REQUEST_CODE || resultCode != RESULT_OK) return
        // BookingEditActivity puts "dismissedBy" = "cancel" in its result when the booking was
        // cancelled there.
        if (data?.getStringExtra("dismissedBy") == "cancel") return finish()
        // Detaching first lets the same view attach again without the view model holding it twice.
        viewModel.onViewDetached()
        viewModel.onViewAttached(this)
    }

    override fun showSkypeMeetingLayout(bookingInfo: BookingInfo) {
        val skype = findViewById<TextView>(R.id.booking_detail_skype)
        // A null or empty URL hides the row.
        skype.visibility = if (bookingInfo.skypeUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        skype.text = bookingInfo.skypeUrl
    }

    override fun showRefreshing(refreshing: Boolean, fullScreen: Boolean) {
        // fullScreen is ignored here; only the progress bar reacts.
        progressBar.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    override fun onBookingCancelled(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun showError(t: Throwable, detail: String) {
        showRefreshing(false, false)
        // Refreshing is stopped first so the bar does not stay up after a failure; an empty detail
        // falls back to the generic error text.
        showErrorMessage(t, detail.ifEmpty { getString(R.string.activityBookingDetailActivity_error) })
    }
}
