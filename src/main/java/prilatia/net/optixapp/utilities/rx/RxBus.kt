package prilatia.net.optixapp.utilities.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app-wide event bus: events sent here reach every current observer. */
class RxBus private constructor() {
    private val bus = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = bus.onNext(event)

    fun observe(): Observable<Any> = bus

    companion object {
        private val INSTANCE = RxBus()

        @JvmStatic
        fun instance(): RxBus = INSTANCE
    }
}
