package prilatia.net.optixapp.widgets

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar

/** A thin progress bar across the top of a multi-page screen, moved forward or back page by page. */
class TopProgressBarLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    private var targetProgress = 0

    fun setProgressBarMax(max: Int) {
        progressBar.max = max
    }

    /** Moves the bar forward (or back) by value. */
    fun showProgressAnimation(value: Int, forward: Boolean) {
        val target = (targetProgress + if (forward) value else -value).coerceIn(0, progressBar.max)
        targetProgress = target
        ObjectAnimator.ofInt(progressBar, "progress", target).setDuration(300).start()
    }
}
