package prilatia.net.optixapp.widgets

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Puts verticalSpace pixels below each row of a list and horizontalSpace pixels on both its sides. */
class SpaceItemDecoration(private val verticalSpace: Int, private val horizontalSpace: Int = 0) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = verticalSpace
        outRect.left = horizontalSpace
        outRect.right = horizontalSpace
    }
}
