/*
 * An app bar that reveals a venue label and raises its own elevation once an attached RecyclerView
 * has scrolled further than the toolbar's height, and reverses both when the list scrolls back.
 * Inflation requires a TextView and a Toolbar with the expected ids, and each layout refreshes the
 * height threshold. animationFinished records which state was last requested, so each direction's
 * animations start only once per crossing of the threshold.
 */
package prilatia.net.optixapp.feed.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.ViewPropertyAnimator
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.actionBarHeight
import prilatia.net.optixapp.utilities.dpToPx

class FeedAppBarLayout : AppBarLayout {
    /**
     * Running sum of every dy since attachment, so it tracks the scroll offset. For example, with
     * a 56 px toolbar, scrolls of 40 and 30 reach 70 and show the label, and a scroll of -20 then
     * drops it to 50 and hides it.
     */
    private var recyclerPositionY: Int = 0
    private val interpolator: FastOutSlowInInterpolator = FastOutSlowInInterpolator()
    private var animationFinished: Boolean = false
    /**
     * Start and end values are set before every run, so the initial 0 to 0 range is never
     * animated.
     */
    private val toolbarAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 0f)
    private var toolbarHeight: Int = 0
    private lateinit var labelAnimator: ViewPropertyAnimator
    private lateinit var toolbar: Toolbar
    private lateinit var labelTextView: TextView

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        // The action bar height serves as the threshold until the first layout replaces it with
        // the toolbar's measured height.
        toolbarHeight = context.actionBarHeight
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<TextView>(R.id.venueNameToolbarTextView)?.let {
            labelTextView = it
        } ?: throw IllegalStateException("No textview inside AppbarLayout")

        findViewById<Toolbar>(R.id.toolbar)?.let {
            toolbar = it
        } ?: throw IllegalArgumentException("No toolbar inside AppBarLayout")

        // The label starts hidden, LABEL_MAX_Y_OFFSET pixels below its resting place, and its
        // animator is taken once and reused.
        labelTextView.alpha = 0f
        labelTextView.translationY = LABEL_MAX_Y_OFFSET
        labelAnimator = labelTextView.animate()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        toolbarHeight = toolbar.height
    }

    fun attachRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                recyclerPositionY += dy

                if (recyclerPositionY > toolbarHeight) {
                    animateToVisible()
                } else {
                    animateToHidden()
                }
            }
        })
    }

    fun animateToVisible() {
        if (!animationFinished) {
            // Cancelling first lets the label animation continue from wherever an interrupted one
            // stopped, while the elevation animation always restarts from 0.
            labelAnimator.cancel()
            toolbarAnimator.cancel()

            labelAnimator
                .alpha(1f)
                .translationY(0f)
                .setDuration(ANIM_DURATION)
                .setInterpolator(interpolator)
                .start()

            toolbarAnimator.setFloatValues(0f, dpToPx(TOOLBAR_MAX_ELEVATION))
            // Listeners are replaced rather than added, so repeated calls don't stack elevation
            // updates.
            toolbarAnimator.removeAllUpdateListeners()
            toolbarAnimator.addUpdateListener {
                ViewCompat.setElevation(this, it.animatedValue as Float)
            }
            toolbarAnimator.duration = ANIM_DURATION
            toolbarAnimator.start()
            // Set when the animation starts, not when it ends, so it marks the requested state.
            animationFinished = true
        }
    }

    fun animateToHidden() {
        if (animationFinished) {
            labelAnimator.cancel()
            toolbarAnimator.cancel()

            labelAnimator.alpha(0f)
                .translationY(LABEL_MAX_Y_OFFSET)
                .setDuration(ANIM_DURATION)
                .setInterpolator(interpolator)
                .start()

            toolbarAnimator.setFloatValues(dpToPx(TOOLBAR_MAX_ELEVATION), 0f)
            toolbarAnimator.removeAllUpdateListeners()
            toolbarAnimator.addUpdateListener {
                ViewCompat.setElevation(this, it.animatedValue as Float)
            }
            toolbarAnimator.duration = ANIM_DURATION
            toolbarAnimator.start()
            animationFinished = false
        }
    }

    fun isVisible(): Boolean {
        // Based on the label's alpha, so it stays true for the whole fade-out and becomes true as
        // soon as the fade-in lifts alpha above 0.
        return labelTextView.alpha > 0f
    }

    companion object {
        /**
         * The offset is used directly as pixels, only the elevation goes through dpToPx, and the
         * duration is in milliseconds.
         */
        private const val LABEL_MAX_Y_OFFSET = 20f
        private const val TOOLBAR_MAX_ELEVATION = 8f
        private const val ANIM_DURATION: Long = 150
    }
}
