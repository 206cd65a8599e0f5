/*
 * Builds a plain list inside a bottom sheet from the conflicts passed as arguments, one row per
 * conflict with its formatted date and its message.
 */
package prilatia.net.optixapp.bookings.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.utilities.AppUtil

/** The repetitions of a booking that can't be booked: each one's day and why. */
class RecurrenceConflictBottomFragment : BottomSheetDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(conflicts: List<RecurrenceConflictItem>?) = RecurrenceConflictBottomFragment().apply {
            // A null list is stored as an empty one, and the sheet then shows no rows.
            arguments = Bundle().apply { putParcelableArrayList("conflicts", ArrayList(conflicts.orEmpty())) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val conflicts = requireArguments().getParcelableArrayList<RecurrenceConflictItem>("conflicts").orEmpty()
        return ListView(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, conflicts.map {
                // Each row reads as the long date, a colon, then the conflict's message.
                AppUtil.dateStringLongMMMD_YYYY(context, it.timestamp) + ": " + it.message
            })
        }
    }
}
