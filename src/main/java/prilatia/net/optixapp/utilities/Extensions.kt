/*
 * Helpers used across the app: they filter null or blank values out of maps, batch
 * SharedPreferences writes, test strings for an http(s) prefix and the literal text "null", read
 * screen size, set TextView text with a fallback, check location settings, and throw common
 * exceptions. The functions share no state. Each one works only on its receiver and arguments.
 */
package prilatia.net.optixapp.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.DisplayMetrics
import android.widget.TextView
import com.google.android.gms.location.LocationSettingsResponse

const val NO_VALUE = -1

/**
 * Builds a new HashMap without the null-valued entries, so {a=1, b=null} gives {a=1}. The source
 * map is left untouched, and insertion order is not kept.
 */
fun <T, V> Map<T, V?>.filterNonNulls(): Map<T, V> {
    val map = HashMap<T, V>()
    for ((key, value) in this) {
        value?.let { map[key] = it }
    }
    return map
}

/**
 * Drops null and whitespace-only values but does not trim the ones it keeps, so "  " is removed
 * while " x " stays as " x ".
 */
fun <T> Map<T, String?>.filterEmptyOrBlank(): Map<T, String> {
    val map = HashMap<T, String>()
    for ((key, value) in this) {
        value?.takeIf { it.isNotBlank() }?.let { map[key] = it }
    }
    return map
}

/**
 * A null second value leaves any existing entry for that key in place rather than removing it.
 */
fun HashMap<String, String?>.putIfNotNull(pair: Pair<String, String?>) {
    pair.second?.let { put(pair.first, it) }
}

/**
 * Runs the block on a fresh Editor and then calls apply(), which writes asynchronously, so callers
 * must not call apply() or commit() themselves.
 */
fun SharedPreferences.edit(func: SharedPreferences.Editor.() -> Unit) {
    edit().apply { func(); apply() }
}

fun SharedPreferences.Editor.setString(pair: Pair<String, String>) =
    putString(pair.first, pair.second)

fun SharedPreferences.Editor.setInt(pair: Pair<String, Int>) = putInt(pair.first, pair.second)

fun SharedPreferences.Editor.setBoolean(pair: Pair<String, Boolean>) =
    putBoolean(pair.first, pair.second)

fun String?.isHttpUrl(): Boolean {
    return !isNullOrEmpty() && this != "null"
            && (startsWith("http://") || startsWith("https://"))
}

/**
 * The extension above also compiles to a static isHttpUrl(String), so this top-level twin needs a
 * different JVM name to avoid a signature clash.
 */
@JvmName("isHttpUrlOf")
fun isHttpUrl(url: String?): Boolean = url.isHttpUrl()

/**
 * The check is repeated inline rather than calling isHttpUrl() so the compiler smart-casts the
 * receiver to a non-null String for func.
 */
fun String?.ifHttpUrl(func: (String) -> Unit) {
    if (!isNullOrEmpty() && this != "null"
        && (startsWith("http://") || startsWith("https://"))
    ) func(this)
}

fun String?.asHttpUrl(): String? {
    return if (isHttpUrl()) this else null
}

/**
 * This returns false for null, "" and the text "null", but a blank " " gives true.
 */
fun String?.isNotNull(): Boolean {
    return !isNullOrEmpty() && this != "null"
}

/**
 * Only an exactly empty string becomes null, so " " is returned unchanged.
 */
fun String.emptyAsNull(): String? = ifEmpty { null }

fun Int?.toStringNullable(): String? = this?.toString()

/**
 * For example, arrayOf("a", " ", "b").separate(", ") gives "a, b". If every element is blank, the
 * result is null.
 */
fun Array<String>.separate(separator: String): String? {
    val filtered = filter { it.isNotBlank() }
    return if (filtered.isEmpty()) null else filtered.joinToString(separator)
}

fun Activity.dimen(dimenResID: Int) = resources.getDimensionPixelSize(dimenResID)

fun Activity.getScreenWidth(): Int {
    val displayMetrics = DisplayMetrics()
    this.windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.widthPixels
}

fun Activity.getScreenHeight(): Int {
    val displayMetrics = DisplayMetrics()
    this.windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.heightPixels
}

fun TextView.setText(text: String?, fallback: String) {
    if (text.isNullOrEmpty())
        this.text = fallback
    else
        this.text = text
}

/**
 * The Int fallback is treated as a string resource ID and goes through TextView.setText(int). A
 * blank but non-empty text is still shown.
 */
fun TextView.setText(text: String?, fallback: Int) {
    if (text.isNullOrEmpty())
        this.setText(fallback)
    else
        this.text = text
}

/**
 * True only when location is both present and usable.
 */
fun LocationSettingsResponse.isLocationReady(): Boolean {
    return locationSettingsStates.isLocationPresent && locationSettingsStates.isLocationUsable
}

/**
 * The Nothing return type lets these throwers be used as expressions, e.g. `value ?:
 * failNoValue()`.
 */
fun failNoValue(text: String = "Value must not be empty"): Nothing =
    throw IllegalArgumentException(text)

fun notSupported(text: String = "Operation is not supported."): Nothing =
    throw UnsupportedOperationException(text)

fun securityException(text: String = "Operation not permitted."): Nothing =
    throw SecurityException(text)

fun illegalState(text: String = "Operation not permitted."): Nothing =
    throw IllegalStateException(text)

/**
 * Gives "start - end": each minute value is first passed through AppUtil.getDayMinutes and then
 * formatted by AppUtil.timeString.
 */
fun Context.getStartToEndTimeString(startTime: Int, endTime: Int): String =
    "${AppUtil.timeString(this, AppUtil.getDayMinutes(this, startTime))} - ${AppUtil.timeString(
        this, AppUtil.getDayMinutes(this, endTime)
    )}"

fun invalidArg(message: String = "Invalid argument"): Nothing =
    throw IllegalArgumentException(message)

fun unsupported(message: String = "Unsupported operation"): Nothing =
    throw UnsupportedOperationException(message)

/**
 * The name says trim, but it replaces every underscore with a space: "LATE_FEE" becomes "LATE
 * FEE".
 */
fun List<String>.trimUnderscore(): List<String> {
    return map { it.trimUnderscore() }.toList()
}

fun String.trimUnderscore(): String {
    return replace("_", " ")
}

fun Float?.orZero(): Float {
    return this ?: 0f
}

fun Int?.orZero(): Int {
    return this ?: 0
}
