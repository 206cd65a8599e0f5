/*
 * Turns edits of one EditText into calls to a callback, optionally debounced, through a
 * PublishSubject fed by a text watcher. The watcher is attached at creation, but text reaches a
 * callback only after onTextChanged has subscribed. debounceHits must be called before
 * onTextChanged to take effect.
 */
package prilatia.net.optixapp.utilities.rx

import android.text.Editable
import android.widget.EditText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.subjects.PublishSubject
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.OptixViewUtils
import java.util.concurrent.TimeUnit

class RxTextWatcher private constructor(private val editText: EditText) {
    private val subject: PublishSubject<Optional<CharSequence>> = PublishSubject.create()
    private var debounceInMillis: Long = 0
    private val watcher = object : OptixViewUtils.TextWatcherAdapter() {
        override fun afterTextChanged(s: Editable) {
            subject.onNext(Optional.of<CharSequence>(s))
        }
    }

    init {
        editText.addTextChangedListener(watcher)
    }

    /**
     * For example, debounceHits(2, SECONDS) stores 2000 ms. A value of zero or less leaves
     * debouncing off.
     */
    fun debounceHits(timeout: Long, unit: TimeUnit): RxTextWatcher {
        debounceInMillis = TimeUnit.MILLISECONDS.convert(timeout, unit)
        return this
    }

    /**
     * LATEST keeps only the newest text when the callback falls behind, and errors are ignored.
     * Each call adds a separate subscription.
     */
    fun onTextChanged(func: (CharSequence) -> Unit) {
        subject
                .toFlowable(BackpressureStrategy.LATEST)
                .getIfPresent()
                .compose(debounceComposer())
                .subscribe(
                        { charSequence -> func(charSequence) },
                        {}
                )
    }

    /**
     * The delay is read when compose runs inside onTextChanged, so later changes to it don't
     * affect existing subscriptions.
     */
    private fun debounceComposer(): FlowableTransformer<CharSequence, CharSequence> {
        return FlowableTransformer {upstream ->
            if (debounceInMillis > 0) {
                upstream.debounce(debounceInMillis, TimeUnit.MILLISECONDS)
            } else {
                upstream
            }
        }
    }

    companion object {
        @JvmStatic
        fun from(editText: EditText): RxTextWatcher {
            return RxTextWatcher(editText)
        }
    }
}
