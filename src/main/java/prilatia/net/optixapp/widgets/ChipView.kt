package prilatia.net.optixapp.widgets

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import prilatia.net.optixapp.R

/** A rounded chip with a short title, drawn filled when selected and outlined otherwise. */
class ChipView(context: Context, title: String) : AppCompatTextView(context) {

    enum class ChipType { CHIP_TYPE_NORMAL }

    companion object {
        enum class ChipStyle { SELECTED, OUTLINED }
    }

    init {
        gravity = Gravity.CENTER
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        setChip(title, ChipType.CHIP_TYPE_NORMAL, ChipStyle.OUTLINED)
    }

    fun setChip(title: String, type: ChipType, style: ChipStyle) {
        text = title
        isSelected = style == ChipStyle.SELECTED
        setBackgroundResource(if (isSelected) R.drawable.rounded_corner_layout_black_filled_2 else R.drawable.rounded_corner_layout_black_2)
        setTextColor(if (isSelected) ContextCompat.getColor(context, R.color.white) else ContextCompat.getColor(context, R.color.black_secondary))
    }
}
