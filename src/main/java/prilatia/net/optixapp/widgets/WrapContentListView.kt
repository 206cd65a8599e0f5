package prilatia.net.optixapp.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/** A ListView as tall as all its rows, for lists inside a scrolling page. */
class WrapContentListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
