/*
 * Shows a SwipeRefreshLayout's spinner only after a delay and keeps it up for a minimum time; each
 * call cancels the timer left waiting by the previous one, and the timers fire on the main thread.
 */
package prilatia.net.optixapp.utilities.rx

import android.os.SystemClock
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Drives a SwipeRefreshLayout's spinner without flicker: it shows only for loads that last longer
 * than showDelay, and then stays for at least minShown (both in milliseconds).
 */
class DelayedSwipeRefresh private constructor(
    private val layout: SwipeRefreshLayout,
    private val showDelay: Long,
    private val minShown: Long
) {
    private var pending: Disposable? = null
    private var shownAt = 0L

    fun setRefreshing(refreshing: Boolean) {
        // Cancelling first means a stop before showDelay ends keeps the spinner from ever showing,
        // and a new start while it is shown drops a pending hide.
        pending?.dispose()
        if (refreshing && !layout.isRefreshing) {
            pending = after(showDelay) {
                shownAt = SystemClock.uptimeMillis()
                layout.isRefreshing = true
            }
        } else if (!refreshing && layout.isRefreshing) {
            // Waits out the rest of minShown: with the spinner shown at 1000 and minShown 500, a
            // stop at 1200 hides it at 1500, and a stop at 1600 hides it at once.
            pending = after(maxOf(0, shownAt + minShown - SystemClock.uptimeMillis())) { layout.isRefreshing = false }
        }
    }

    private fun after(millis: Long, action: () -> Unit): Disposable =
        Completable.timer(millis, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe { action() }

    companion object {
        @JvmStatic
        fun from(layout: SwipeRefreshLayout, showDelay: Long, minShown: Long) = DelayedSwipeRefresh(layout, showDelay, minShown)
    }
}
