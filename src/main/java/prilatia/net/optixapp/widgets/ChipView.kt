/*
 * Shows a short title centred in a padded text view and restyles it by ChipStyle: setChip changes
 * the title and the style together, setChipStyle changes only the look, and setOnChipListener
 * reports taps with the title and the type the chip was built with.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import prilatia.net.optixapp.R

/**
 * A rounded chip with a short title, drawn filled when selected and outlined otherwise; a tap can be
 * reported to a listener.
 */
class ChipView @JvmOverloads constructor(context: Context, title: String, val type: ChipType = ChipType.CHIP_TYPE_NORMAL)
    : AppCompatTextView(context) {

    enum class ChipType { CHIP_TYPE_NORMAL, CHIP_TYPE_DATE_FILTER }

    interface ChipActionListener {
        fun onChipClicked(title: String, type: ChipType)
        fun onChipAddClicked(title: String)
        fun onChipDeleteClicked(title: String)
    }

    companion object {
        enum class ChipStyle { SELECTED, OUTLINED, DESELECTED }
    }

    var title: String = title
        private set

    var chipStyle = ChipStyle.OUTLINED
        private set

    init {
        gravity = Gravity.CENTER
        // This is 12dp of side padding in pixels. At density 2.0 that is 24px, and toInt cuts off
        // any fraction.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        // Both minimums are 40dp, so even a one-letter title gives a chip at least 80px square at
        // density 2.0.
        val size = (40 * resources.displayMetrics.density).toInt()
        minWidth = size
        minHeight = size
        setChip(title, type, ChipStyle.OUTLINED)
    }

    fun setChip(title: String, type: ChipType, style: ChipStyle) {
        this.title = title
        text = title
        setChipStyle(style)
    }

    fun setChipStyle(style: ChipStyle) {
        chipStyle = style
        // Only SELECTED counts as selected. OUTLINED and DESELECTED both get the outlined
        // background and the secondary text colour.
        isSelected = style == ChipStyle.SELECTED
        setBackgroundResource(if (isSelected) R.drawable.rounded_corner_layout_black_filled_2 else R.drawable.rounded_corner_layout_black_2)
        setTextColor(if (isSelected) ContextCompat.getColor(context, R.color.white) else ContextCompat.getColor(context, R.color.black_secondary))
    }

    fun setOnChipListener(listener: ChipActionListener) {
        // The title is read when the tap happens, so a later setChip is reported with its new
        // title.
        setOnClickListener { listener.onChipClicked(title, type) }
    }
}
