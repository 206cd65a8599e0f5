/*
 * Binds time-slot rows to a RecyclerView and tracks the selection as a list of row positions into
 * timeSlots. setTimeSlots replaces the data, clears the selection, preselects rows whose bounds
 * equal the given filter times, and redraws. Binding formats each slot's times through AppUtil and
 * styles selected rows white on a filled background. A click toggles its position in multi-select
 * mode, or replaces the selection and calls the listener in single-select mode, and every click
 * redraws all rows.
 */
package prilatia.net.optixapp.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.utilities.AppUtil

class TimeSlotListAdapter(
    private val context: Context,
    val onClickListener: SchedulerTimeSlotFragment.TimeSlotClickListener,
    val multiSelectable: Boolean
) : RecyclerView.Adapter<TimeSlotListAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val timeSlots: ArrayList<ResourceAvailability.Times> = arrayListOf()

    /**
     * Positions are valid only for the current contents of timeSlots, which is why setTimeSlots
     * clears them before reloading.
     */
    var selectedPositions: ArrayList<Int> = arrayListOf()
    override fun getItemCount() = timeSlots.size

    fun setTimeSlots(
        timeSlots: List<ResourceAvailability.Times>,
        filteredStartTime: Int,
        filteredEndTime: Int
    ) {
        selectedPositions.clear()
        this.timeSlots.clear()
        this.timeSlots.addAll(timeSlots)
        // A filter of 36000 to 39600 selects every slot with exactly those start and end seconds.
        // Duplicate slots add several positions, and no match leaves the selection empty.
        this.timeSlots.forEachIndexed { index, item ->
            if(item.startTimeInSeconds == filteredStartTime.toLong() && item.endTimeInSeconds == filteredEndTime.toLong())
                selectedPositions.add(index)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val convertView = inflater.inflate(R.layout.time_slot_list_item, parent, false)

        return ViewHolder(convertView)
    }

    /**
     * This delegates with empty payloads, so every bind redraws the whole row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        onBindViewHolder(holder, position, arrayListOf())
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {

        val item = timeSlots[position]
        // The seconds values are narrowed to Int, which is the type the AppUtil helpers take here.
        val startTime = item.startTimeInSeconds.toInt()
        val endTime = item.endTimeInSeconds.toInt()

        val startTimeStr = AppUtil.timeString(context, AppUtil.getDayMinutes(context,startTime))
        val endTimeStr = AppUtil.timeString(context, AppUtil.getDayMinutes(context,endTime))
        holder.timeTextView.text = "$startTimeStr - $endTimeStr"

        holder.nameTextView.text = item.slotName
        // Visibility is set in both branches because a recycled holder may keep the state from its
        // previous row.
        if(item.slotName.isNullOrBlank() ){
            holder.nameTextView.visibility = View.GONE
        }else{
            holder.nameTextView.visibility = View.VISIBLE
        }

        //Selection
        if (selectedPositions.contains(position)) {
            // Selected rows get white text on a filled background, and unselected ones get black
            // text on an outlined background.
            holder.nameTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            holder.timeTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            holder.containerView.setBackgroundResource(R.drawable.rounded_corner_layout_black_filled_2)
        } else {
            holder.nameTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
            holder.timeTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
            holder.containerView.setBackgroundResource(R.drawable.rounded_corner_layout_black_2)
        }

        // The listener captures the position at bind time. Every click calls notifyDataSetChanged,
        // so all rows rebind and the captured positions stay current.
        holder.itemView.setOnClickListener(View.OnClickListener {
            if (multiSelectable) {
                if (selectedPositions.contains(position)) {
                    // On an ArrayList<Int>, remove removes this position's value and not the
                    // element at this index.
                    selectedPositions.remove(position)
                } else {
                    selectedPositions.add(position)
                }
            } else {
                // In single-select mode, at most one position is kept and only this path notifies
                // the listener.
                selectedPositions.clear()
                selectedPositions.add(position)
                onClickListener.onClick(arrayListOf(item))
            }
            notifyDataSetChanged()


        })

    }

    /**
     * The row layout must define container, timeTextView and nameTextView, or findViewById returns
     * null and these non-null properties throw.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerView: View = itemView.findViewById(R.id.container)
        val timeTextView: TextView = itemView.findViewById(R.id.timeTextView)
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    }
}
