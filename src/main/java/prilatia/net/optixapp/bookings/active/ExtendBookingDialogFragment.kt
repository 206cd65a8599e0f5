/*
 * Shows a dialog that offers to extend a running booking. onCreateView builds a view model over
 * the bookings repository, restores the booking from the arguments and attaches this view. The
 * view model then calls back with the options. A tap on a priced option computes the new duration
 * and sends it to the repository directly. On success a toast is shown and the dialog closes. The
 * shared CompositeDisposable is cleared when the view is destroyed.
 */
package prilatia.net.optixapp.bookings.active

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.model.ExtendedBookingCostInfo
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * Offers to extend a running booking by 15, 30 or 60 minutes, each priced or marked unavailable;
 * picking an available one extends the booking on the server.
 */
class ExtendBookingDialogFragment : DialogFragment(), ExtendBookingDialogLifecycle.View {

    companion object {
        const val EXTEND_BOOKING_FIFTEEN_MINUTE = 15
        const val EXTEND_BOOKING_THIRTY_MINUTE = 30
        const val EXTEND_BOOKING_SIXTY_MINUTE = 60

        @JvmStatic
        fun newInstance(booking: BookingInfo) = ExtendBookingDialogFragment().apply {
            // The booking travels as a Parcelable argument, so it survives when the system
            // recreates the dialog.
            arguments = Bundle().apply { putParcelable("bookingInfo", booking) }
        }
    }

    private lateinit var viewModel: ExtendBookingDialogLifecycle.ViewModel
    private lateinit var listView: ListView
    private val disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_extend_booking, container, false)
        listView = view.findViewById(R.id.extend_booking_options)
        // A new view model is made each time the view is created. restoreState then rebuilds its
        // booking from the arguments.
        viewModel = ExtendBookingDialogViewModel(PrilatiaApplication.appComponent(requireContext()).bookingsRepository())
        viewModel.restoreState(arguments)
        // listView is assigned before attaching, because a callback to showExtendingBookingOptions
        // uses it.
        viewModel.onViewAttached(this)
        return view
    }

    override fun onDestroyView() {
        viewModel.onViewDetached()
        // clear, rather than dispose, leaves the container usable if the view is created again. A
        // pending extension is cancelled, so its toast and dismiss never run.
        disposable.clear()
        super.onDestroyView()
    }

    override fun showExtendingBookingOptions(options: List<ExtendedBookingCostInfo>) {
        // The spinner is hidden on any result, including after a validation error.
        view?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, options.map { option ->
            val cost = option.bookingCost
            // A null bookingCost marks an offer that cannot be taken. The currency symbol comes
            // from the static venue and may be null.
            getString(R.string.extend_booking_option, option.extendedMinutes,
                    if (cost == null) getString(R.string.extend_booking_unavailable)
                    else AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol, cost.total))
        })
        // position indexes options directly because the adapter holds one row per option, in the
        // same order. Taps on unavailable rows do nothing.
        listView.setOnItemClickListener { _, _, position, _ -> if (options[position].bookingCost != null) extend(options[position]) }
    }

    /**
     * A validation error still shows the options that came with it.
     */
    override fun showValidationError(t: Throwable, options: List<ExtendedBookingCostInfo>) = showExtendingBookingOptions(options)

    private fun extend(option: ExtendedBookingCostInfo) {
        val booking = viewModel.activeBookingInfo
        // The check-in time stays the same and only the duration grows. A booking of 3600 seconds
        // extended by 15 minutes is sent as 3600 + 900 = 4500.
        val duration = booking.durationAs(TimeUnit.SECONDS).toInt() + option.extendedMinutes * 60
        disposable.add(PrilatiaApplication.appComponent(requireContext()).bookingsRepository()
                .extendBooking(booking.bookingId, booking.organizationId, booking.checkinTime, duration, booking.recurrence)
                .withDefaultThreading()
                .subscribe({
                    // getString needs an attached fragment. This callback runs only while the view
                    // exists, because onDestroyView clears the subscription first.
                    Toast.makeText(context, getString(R.string.extend_booking_done, option.extendedMinutes), Toast.LENGTH_LONG).show()
                    dismiss()
                }, { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }))
    }
}
