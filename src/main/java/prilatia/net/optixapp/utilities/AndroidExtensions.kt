/*
 * Collects stateless extension helpers used across screens: converting dp and sp to pixels,
 * looking up resources and views, fade animations, reading required values from a Bundle or
 * Intent, and building error dialogs from a GenericActivity. The Bundle readers build on each
 * other: each ...OrThrow variant calls its ...Or counterpart and passes absent values to
 * invalidArg. Several helpers also have a top-level form marked @JvmName that takes the receiver
 * as its first argument and gives the same result.
 */
package prilatia.net.optixapp.utilities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import java.util.HashMap

import prilatia.net.optixapp.BuildConfig
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException

import timber.log.Timber

/* Convert dp to pixels */
fun Activity.dpToPx(dp: Float): Int {
    // The Activity and Fragment versions return the whole-pixel result of AppUtil.dpToPixel
    // unchanged. The Context and View versions below convert that same Int to Float, so their
    // result has no fractional part.
    return AppUtil.dpToPixel(dp)
}

fun Fragment.dpToPx(dp: Float): Int {
    return AppUtil.dpToPixel(dp)
}

fun Context.dpToPx(dp: Float): Float {
    return AppUtil.dpToPixel(dp).toFloat()
}

/* The same in whole pixels, called with the context as the first argument */
@JvmName("dpToPxOf")
fun dpToPx(context: Context, dp: Float): Int = AppUtil.dpToPixel(dp)

fun View.dpToPx(dp: Float): Float {
    return AppUtil.dpToPixel(dp).toFloat()
}

/* Convert sp to pixels */
fun Context.spToPx(sp: Float): Float {
    // Unlike the dp helpers, this reads the receiver's own display metrics, which for SP include
    // the user's font scale, and it keeps the fractional result.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, this.resources.displayMetrics)
}

/*Get dimension in Int pixels*/
fun Fragment.dimen(@DimenRes dimenResID: Int): Int {
    // getDimensionPixelSize rounds to a whole pixel and never turns a nonzero dimension into 0.
    // Context.dimen below returns the unrounded Float instead.
    return resources.getDimensionPixelSize(dimenResID)
}

fun View.dimen(@DimenRes dimenResID: Int): Int {
    return resources.getDimensionPixelSize(dimenResID)
}

/* Helper to get textview using findVewById */
fun View.findTextView(@IdRes resId: Int): TextView {
    // The cast throws when no view has this id (null) and when the view found is not a TextView.
    // findImageView behaves the same way for ImageView.
    return this.findViewById<View>(resId) as TextView
}

/* The same, called with the view as the first argument */
@JvmName("findTextViewOf")
fun findTextView(view: View, @IdRes resId: Int): TextView = view.findTextView(resId)

fun View.findImageView(@IdRes resId: Int): ImageView {
    return this.findViewById<View>(resId) as ImageView
}

/* The same, called with the view as the first argument */
@JvmName("findImageViewOf")
fun findImageView(view: View, @IdRes resId: Int): ImageView = view.findImageView(resId)

/* Set elevation of multiple views */
fun elevateViews(elevation: Float, vararg views: View) {
    // With no views passed, the loop does nothing.
    for (view in views) {
        ViewCompat.setElevation(view, elevation)
    }
}

/*Get dimension in Float pixels*/
fun Context.dimen(@DimenRes dimenResID: Int): Float {
    return resources.getDimension(dimenResID)
}

/* Get actionBarHeight */
val Context.actionBarHeight: Int get() {
    // Calculate ActionBar height
    val ta = obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
    // -1 is returned when the theme does not define actionBarSize.
    val size = ta.getDimensionPixelSize(0, -1)
    // The TypedArray must not be used after recycle, so the size is read out before this call.
    ta.recycle()
    return size
}

fun Context.getColorCompat(@ColorRes id: Int): Int {
    return ContextCompat.getColor(this, id)
}

/* The same, called with the context as the first argument */
@JvmName("getColorCompatOf")
fun getColorCompat(context: Context, @ColorRes id: Int): Int = context.getColorCompat(id)

/**
 * This is false for both INVISIBLE and GONE, and only the view's own flag is checked, not whether
 * its parents are shown.
 */
val View.isVisible: Boolean
    get() = this.visibility == View.VISIBLE

inline fun Animator.withStartAction(crossinline func: () -> Unit) {
    // Each call adds another listener, so calling this twice runs both actions. crossinline is
    // needed because func runs inside this anonymous object, not in the caller's frame.
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            func()
        }
    })
}

inline fun Animator.withEndAction(crossinline func: () -> Unit) {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            func()
        }
    })
}

fun View.fadeInAnim(duration: Long = 100): ViewPropertyAnimator {
    // Making the view visible at zero alpha first means the fade always starts fully transparent,
    // even if the view was hidden or half faded. The returned animator can still be configured
    // before it starts on its own.
    visibility = View.VISIBLE
    alpha = 0f
    return this.animate()
        .alpha(1f)
        .setDuration(duration)
        .setInterpolator(FastOutSlowInInterpolator())
}

fun View.fadeOutAnim(duration: Long = 100): ViewPropertyAnimator {
    alpha = 1f
    val animator = this.animate()
    animator.alpha(0f)
    // This is ViewPropertyAnimator's own withEndAction, not the Animator extension above.
    // INVISIBLE keeps the view's layout space after the fade.
    animator.withEndAction { visibility = View.INVISIBLE }
    animator.duration = duration
    animator.interpolator = FastOutSlowInInterpolator()
    return animator
}

fun <T : View> View.bind(@IdRes id: Int): Lazy<T> {
    // LazyThreadSafetyMode.NONE skips locking, so read the view from one thread only. The lookup
    // runs on first read and is then cached, so that read must come after the layout is in place.
    return lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
}

fun <T : View> Activity.bind(@IdRes id: Int): Lazy<T> {
    return lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
}

fun Bundle?.getIntOr(key: String, fallback: Int): Int {
    // containsKey is checked because getInt returns 0 for a missing key, which would hide the
    // fallback.
    return when (this) {
        null -> fallback
        else -> if (containsKey(key)) getInt(key) else fallback
    }
}

fun Bundle?.getIntOrThrow(
    key: String,
    error: String = "You must pass $key as a integer argument."
): Int {
    // -1 doubles as the marker for a missing value, so a bundle that really holds -1 is rejected
    // too. For example, an absent key gives -1 and reaches invalidArg.
    val id = getIntOr(key, -1)
    if (id == -1) {
        // invalidArg never returns normally, and getParcelableOrThrow relies on this so that its
        // null check narrows id to T.
        invalidArg(error)
    }
    return id
}

fun <T : Parcelable> Bundle?.getParcelableOr(key: String, fallback: T? = null): T? {
    return when (this) {
        null -> fallback
        else -> if (containsKey(key)) getParcelable<T>(key) else fallback
    }
}

fun <T : Parcelable> Bundle?.getParcelableOrThrow(
    key: String,
    error: String = "You must pass $key as a argument."
): T {
    // With the default null fallback, a null bundle, a missing key or a stored null all end in
    // invalidArg.
    val id = getParcelableOr<T>(key)
    if (id == null) {
        invalidArg(error)
    }
    return id
}

fun <T : Parcelable> Intent?.getParcelableOrThrow(
    key: String,
    error: String = "You must pass $key as a argument."
): T {
    // A null Intent and null extras both lead to the same error message, because extras is passed
    // on as a nullable Bundle.
    if (this == null) {
        invalidArg(error)
    }
    return extras.getParcelableOrThrow(key, error)
}

fun GenericActivity.handleErrors(
    t: Throwable,
    btn: ApiErrorDialogButton?,
    fallbackMsg: String = "Oops! The app ran into an unexpected error."
) {
    // ApiRequestException and GraphqlException supply their own code, message, detail and extra
    // info. Any other throwable gets code 999, an "Unknown error" message, fallbackMsg as the
    // detail and an empty info map.
    if (t is ApiRequestException) {
        ApiErrorDialogUtil(
            this,
            t.code,
            t.errorMessage,
            t.detail,
            null,
            btn = btn,
            errorMetaInfo = t.extraInfo
        )
    } else if (t is GraphqlException) {
        ApiErrorDialogUtil(
            this,
            t.code,
            t.errorMessage,
            t.detail,
            null,
            btn = btn,
            errorMetaInfo = t.extraInfo
        )
    } else {
        ApiErrorDialogUtil(
            this,
            999,
            "Unknown error",
            fallbackMsg,
            null,
            btn = btn,
            errorMetaInfo = HashMap()
        )
    }
}

fun GenericActivity.handleBookingSpecError(t: Throwable) {
    // Logs the throwable and calls forceActivityResume before building the expired-session dialog.
    // The dialog's OK button calls OptixNavUtils.navigateBackToHomeAndClearTop.
    Timber.e(t, "Booking session expired")
    forceActivityResume()
    ApiErrorDialogUtil(
        this,
        999,
        getString(R.string.bookincPlanner_spec_expired_title),
        getString(R.string.bookincPlanner_spec_expired_description),
        "",
        btn = ApiErrorDialogButton(
            getString(R.string.apiError_OK)
        ) {
            OptixNavUtils.navigateBackToHomeAndClearTop(this)
        },
        errorMetaInfo = HashMap()
    )
}

fun CheckBox.checkSilent(listener: CompoundButton.OnCheckedChangeListener, checked: Boolean) {
    // Detaching the listener first keeps it from being told about this programmatic change. Any
    // listener set before is replaced by the one passed in.
    setOnCheckedChangeListener(null)
    isChecked = checked
    setOnCheckedChangeListener(listener)
}

/**
 * for opening app details settings
 */
fun Fragment.showApplicationDetailsSettings() {
    startActivity(Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package Uri points the settings screen at this app's own entry, named by
        // BuildConfig.APPLICATION_ID, and the screen opens in a new task.
        data = Uri.fromParts("package", BuildConfig.APPLICATION_ID, null)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    })
}
