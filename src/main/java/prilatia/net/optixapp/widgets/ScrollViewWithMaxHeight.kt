package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/** A ScrollView that grows with its content up to a maximum height (unlimited until set). */
class ScrollViewWithMaxHeight(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private var maxHeight = -1

    fun setMaxHeight(height: Int) {
        maxHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec,
                if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec)
    }
}
