/*
 * Gives Java and Kotlin callers static helpers: a transformer that applies the upstream's
 * withDefaultThreading, and null-tolerant ways to clear a CompositeDisposable or dispose a
 * Disposable.
 */
package prilatia.net.optixapp.utilities.rx

import io.reactivex.FlowableTransformer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object RxUtils {
    @JvmStatic
    fun <T> flowableWithDefaultThreading(): FlowableTransformer<T, T> =
            FlowableTransformer { upstream -> upstream.withDefaultThreading() }

    @JvmStatic
    fun clear(disposables: CompositeDisposable?) {
        disposables?.clear()
    }

    @JvmStatic
    fun disposeIfNot(disposable: Disposable?) {
        // A null or already disposed argument is left alone.
        if (disposable != null && !disposable.isDisposed) disposable.dispose()
    }
}
