/*
 * Reports presence measurements to a location repository one at a time, queueing any that arrive
 * while a report is still running. Each start command builds new measurements from storage and
 * pushes them onto the head of a shared linked list. If no report is active, those measurements
 * are reported at once. After each report, whether it succeeds or fails, the reported entry is
 * removed and the tail of the queue is reported next, until the queue is empty and the service
 * stops itself. The queue is accessed only inside synchronized blocks because entries are added on
 * a computation thread while completion handling runs on the main thread.
 */
package prilatia.net.optixapp.geolocation.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.LinkedList

import javax.inject.Inject

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.geolocation.LocationRepository
import prilatia.net.optixapp.geolocation.events.PresenceReportEvent
import prilatia.net.optixapp.geolocation.model.Measurements
import prilatia.net.optixapp.geolocation.monitoring.MeasurementsStorage
import prilatia.net.optixapp.geolocation.monitoring.ReportErrorHandlingStrategy
import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.RxUtils

import timber.log.Timber

class ReportingService : Service() {

    @Inject lateinit var locationRepository: LocationRepository
    @Inject lateinit var measurementsStorage: MeasurementsStorage

    private lateinit var queue: LinkedList<Measurements>
    private var disposable: Disposable? = null
    /**
     * Holds the measurements currently being sent so doAfterReport can remove that entry from the
     * queue; it is volatile because the flatMap writes it on an io thread and the main thread
     * reads it.
     */
    @Volatile private var reported: Measurements? = null

    override fun onBind(intent: Intent): IBinder? {
        throw IllegalArgumentException("Not implemented.")
    }

    override fun onCreate() {
        super.onCreate()
        LocationsLog.d("Presence reporting service has started.")
        PrilatiaApplication.appComponent(this).inject(this)
        queue = LinkedList<Measurements>()
    }

    override fun onDestroy() {
        RxUtils.disposeIfNot(disposable)
        LocationsLog.d("Presence reporting service has ended.")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the feature is off, the service stops and returns START_NOT_STICKY, so the system
        // does not recreate it for this command.
        if (!Features.with(this).hasFeature("feature.location_reporting")) {
            LocationsLog.w("Location reporting feature not turned on in venue prilatia.net.optixapp.samplevenue")
            stopSelf()
            return Service.START_NOT_STICKY
        }

        // A running report only gets the new measurements queued; otherwise reporting starts now
        disposable.let {
            if (it == null || it.isDisposed) {
                enqueueAndRun(getIncoming())
            } else {
                enqueue(getIncoming())
            }
        }

        // START_STICKY lets the system recreate the service after it is killed; onCreate then
        // starts with a new, empty queue.
        return Service.START_STICKY
    }

    private fun enqueueAndRun(inputMeasurements: Single<Measurements>) {
        // Any earlier subscription is disposed and reported is cleared before the new chain sets
        // it again.
        RxUtils.disposeIfNot(disposable)
        reported = null

        disposable = inputMeasurements
            .flatMap { data -> reported = data; locationRepository.report(data) }
            .compose(ReportErrorHandlingStrategy())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    doAfterReport()
                },
                {
                    doAfterReport()
                }
                )
    }

    /**
     * The subscription exists only to trigger getIncoming's doOnSuccess, which adds the entry to
     * the queue; the value is discarded and the Disposable is not kept.
     */
    private fun enqueue(inputMeasurements: Single<Measurements>) {
        inputMeasurements
            .subscribe(
                {
                    // Nothing to do; the measurements are queued in getIncoming()
                },
                { throwable ->
                    Timber.e(throwable)
                })
    }

    /**
     * New entries are added at the head, so peekLast returns the oldest waiting entry. For
     * example, if A is being reported and B then C arrive, the queue is [C, B, A]; once A is
     * removed, B is reported next. This is called only after the queue was seen to be non-empty.
     */
    private fun getQueued(): Single<Measurements> = Single.just(synchronized(queue) { queue.peekLast() })

    private fun getIncoming(): Single<Measurements> = measurementsStorage.createMeasurements()
        .subscribeOn(Schedulers.computation())
        .doOnSuccess { measurements ->
            val size = synchronized(queue) {
                queue.addFirst(measurements)
                queue.size
            }
            LocationsLog.d("Adding new request to queue. Current request pool size: " + size)
        }
        .doOnError { t ->
            LocationsLog.d("Error in locations reporting service. Error: " + t.toString())
        }

    private fun doAfterReport() {
        // The measurements just reported are removed first so the next-oldest entry can be
        // picked up.
        synchronized(queue) { queue.removeLastOccurrence(reported) }

        RxBus.instance().send(PresenceReportEvent())

        // Re-entering enqueueAndRun keeps reports strictly sequential until nothing is left.
        if (!synchronized(queue) { queue.isEmpty() }) {
            enqueueAndRun(getQueued())
        } else {
            LocationsLog.d("Finished reporting to server")
            stopSelf()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Any exception from starting the service is logged and not rethrown to the caller.
            try {
                context.startService(Intent(context, ReportingService::class.java))
            } catch (e: Exception) {
                LocationsLog.e("Crashed reporting service")
            }

        }

        @JvmStatic
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, ReportingService::class.java))
            } catch (e: Exception) {
                LocationsLog.e("Crashed stopping reporting service")
            }

        }
    }
}
