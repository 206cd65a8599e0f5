package prilatia.net.optixapp.geolocation.monitoring

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

/** A failed presence report is tried again, twice, before its error is passed on. */
class ReportErrorHandlingStrategy<T> : SingleTransformer<T, T> {
    override fun apply(upstream: Single<T>): SingleSource<T> = upstream.retry(2)
}
