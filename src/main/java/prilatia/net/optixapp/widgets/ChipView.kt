package prilatia.net.optixapp.widgets

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import prilatia.net.optixapp.R

/** A round chip with a short title that can be selected; a tap is reported to its listener. */
class ChipView(context: Context, val title: String, val type: ChipType) : AppCompatTextView(context) {

    enum class ChipType { CHIP_TYPE_DATE_FILTER }

    interface ChipActionListener {
        fun onChipClicked(title: String, type: ChipType)
        fun onChipAddClicked(title: String)
        fun onChipDeleteClicked(title: String)
    }

    companion object {
        enum class ChipStyle { SELECTED, DESELECTED }
    }

    var chipStyle = ChipStyle.DESELECTED
        private set

    init {
        text = title
        gravity = Gravity.CENTER
        val size = (40 * resources.displayMetrics.density).toInt()
        minWidth = size
        minHeight = size
        setChipStyle(ChipStyle.DESELECTED)
    }

    fun setChipStyle(style: ChipStyle) {
        chipStyle = style
        isSelected = style == ChipStyle.SELECTED
        setBackgroundResource(if (isSelected) R.drawable.rounded_corner_layout_black_filled_2 else R.drawable.rounded_corner_layout_black_2)
        setTextColor(if (isSelected) ContextCompat.getColor(context, android.R.color.white) else ContextCompat.getColor(context, R.color.black_secondary))
    }

    fun setOnChipListener(listener: ChipActionListener) {
        setOnClickListener { listener.onChipClicked(title, type) }
    }
}
