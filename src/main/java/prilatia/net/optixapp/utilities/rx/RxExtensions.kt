/*
 * Adds RxJava operators for the app's usual threading, error logging, minimum delays and Optional
 * values, and turns Retrofit response bodies into data or JSON, failing with ApiRequestException
 * when the server refuses. The threading helpers put the work on the io scheduler and the results
 * on the main thread. The plain-function forms let Java code call the helpers without extension
 * syntax.
 */
package prilatia.net.optixapp.utilities.rx

import android.os.Handler
import android.os.Looper
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.Optional
import timber.log.Timber

/** Work on the I/O threads, results on the main thread. */
fun <T> Flowable<T>.withDefaultThreading(): Flowable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Single<T>.withDefaultThreading(): Single<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Maybe<T>.withDefaultThreading(): Maybe<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * The JVM name keeps this from clashing with the Flowable extension of the same name, which
 * compiles to the same static signature.
 */
@JvmName("flowableWithDefaultThreading")
fun <T> withDefaultThreading(flowable: Flowable<T>): Flowable<T> = flowable.withDefaultThreading()

@JvmName("singleWithDefaultThreading")
fun <T> withDefaultThreading(single: Single<T>): Single<T> = single.withDefaultThreading()

fun <T> Flowable<T>.observeOnMain(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> Single<T>.observeOnMain(): Single<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> Flowable<T>.onNewThread(): Flowable<T> = subscribeOn(Schedulers.newThread())

fun <T> Single<T>.onNewThread(): Single<T> = subscribeOn(Schedulers.newThread())

@JvmName("singleOnNewThread")
fun <T> onNewThread(single: Single<T>): Single<T> = single.onNewThread()

fun <T> Flowable<T>.logErrors(): Flowable<T> = doOnError { Timber.e(it) }

fun <T> Single<T>.logErrors(): Single<T> = doOnError { Timber.e(it) }

/** Emits no sooner than the given time after subscription, however fast the source is. */
fun <T> Flowable<T>.notBefore(time: Long, unit: TimeUnit): Flowable<T> = Flowable.defer {
    // This is computed inside defer, so the deadline starts at each subscription and not when the
    // chain is built.
    val until = System.currentTimeMillis() + unit.toMillis(time)
    // concatMap keeps the order of the values. With a time of 500 ms, a value at 200 ms waits 300
    // ms, and a value at 700 ms passes at once.
    concatMap { value ->
        Flowable.just(value).delay(maxOf(0L, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
    }
}

fun <T> Flowable<T>.notBeforeMillis(millis: Long): Flowable<T> = notBefore(millis, TimeUnit.MILLISECONDS)

@JvmName("flowableObserveOnMain")
fun <T> observeOnMain(flowable: Flowable<T>): Flowable<T> = flowable.observeOnMain()

/**
 * Empty Optionals are dropped, so nothing is emitted for them.
 */
fun <T> Flowable<Optional<T>>.getIfPresent(): Flowable<T> = filter { it.isPresent() }.map { it.getOrThrow() }

/** The value when present, else what the other source emits. */
fun <T, S : T> Flowable<Optional<S>>.getOrSwitchTo(other: Flowable<T>): Flowable<T> =
    switchMap { if (it.isPresent()) Flowable.just<T>(it.getOrThrow()) else other }

/** Runs the block on the main thread after the delay. */
fun runOnUIWithSecDelay(delaySeconds: Long = 1, block: () -> Unit) {
    // Posts to the main looper, so this can be called from any thread.
    Handler(Looper.getMainLooper()).postDelayed({ block() }, TimeUnit.SECONDS.toMillis(delaySeconds))
}

/** The envelope's data, or its refusal as an ApiRequestException. */
fun <T> Single<RetrofitResponse<T>>.unwrap(): Single<T> = map { response ->
    val data = response.data
    // A true status with null data fails as well. This exception, like any upstream error, then
    // goes through genericErrorMessage.
    if (!response.status || data == null) {
        throw ApiRequestException(400, "Request failed", response.message ?: "The server refused the request.")
    }
    data
}.onErrorResumeNext { Single.error(ApiRequestException.genericErrorMessage(it)) }

/** The data object of a REST envelope. */
fun Single<ResponseBody>.convertToJson(): Single<JSONObject> = envelope().map { it.getJSONObject("data") }

/** The data array of a REST envelope. */
fun Single<ResponseBody>.convertToJsonArray(): Single<JSONArray> = envelope().map { it.getJSONArray("data") }

/** Whether the server accepted the call. */
fun Single<ResponseBody>.convertToBoolean(): Single<Boolean> = envelope().map { it.optBoolean("status") }

/** A GraphQL response sent through Retrofit, whole (for Operation.parse), or its first error. */
fun Single<ResponseBody>.convertGraphqlToJson(): Single<JSONObject> = map { body ->
    val json = JSONObject(body.string())
    val errors = json.optJSONArray("errors")
    // Only the first error's message is kept. When the errors array is absent or empty, the JSON
    // is returned whole.
    if (errors != null && errors.length() > 0) {
        throw ApiRequestException(400, "Request failed", errors.getJSONObject(0).optString("message"))
    }
    json
}.onErrorResumeNext { Single.error(ApiRequestException.genericErrorMessage(it)) }

/**
 * body.string() consumes the body, and text that is not a JSON object throws in JSONObject,
 * failing through genericErrorMessage just like a refusal.
 */
private fun Single<ResponseBody>.envelope(): Single<JSONObject> = map { body ->
    val json = JSONObject(body.string())
    // A missing status counts as success here, but convertToBoolean reads a missing status as
    // false. So a body with no status passes the envelope and yields false.
    if (!json.optBoolean("status", true)) {
        throw ApiRequestException(400, "Request failed", json.optString("message", "The server refused the request."))
    }
    json
}.onErrorResumeNext { Single.error(ApiRequestException.genericErrorMessage(it)) }
