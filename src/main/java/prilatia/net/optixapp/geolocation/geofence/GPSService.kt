/*
 * Started with startService. Each start cancels any earlier check still running and reads the
 * venue's locations once. It then tests the last stored location against them, and separately
 * tests the current Wi-Fi SSID. The device counts as in the venue if either test passes. On the
 * main thread, that result is applied through turnSilentModeOn, ReportingService is started, and
 * the service stops itself. On error it only logs and stops.
 */
package prilatia.net.optixapp.geolocation.geofence

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.geolocation.monitoring.MeasurementsStorage
import prilatia.net.optixapp.geolocation.monitoring.WifiManagementDelegate
import prilatia.net.optixapp.geolocation.service.ReportingService
import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The geofence: finds whether the device is at one of the venue's locations (by its last location or
 * the venue's Wi-Fi), puts the phone in silent mode there and out of it elsewhere, then has the
 * presence reported.
 */
class GPSService : Service() {

    @Inject lateinit var measurementsStorage: MeasurementsStorage
    @Inject lateinit var venueRepository: VenueRepository

    private var disposable: Disposable? = null

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        PrilatiaApplication.appComponent(this).inject(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancels the previous start's check, so only the latest result is applied.
        RxUtils.disposeIfNot(disposable)
        val wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)?.connectionInfo?.ssid ?: ""
        disposable = venueRepository.getLocations(false).firstOrError()
                .flatMap { locations ->
                    measurementsStorage.getLastKnownLocation().map { location ->
                        location.get()?.let { LocationUtils.withinAnyVenueRange(it, locations) } != null
                    }
                }
                .flatMap { inRange ->
                    WifiManagementDelegate(this).isConnectedToVenueWifi(this, wifi)
                            .first(false).map { inRange || it }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ inVenue ->
                    LocationsLog.d("Device is ${if (inVenue) "at" else "away from"} the venue")
                    LocationUtils.turnSilentModeOn(this, inVenue)
                    ReportingService.start(this)
                    stopSelf()
                }, {
                    LocationsLog.e("Geofence check failed: $it")
                    stopSelf()
                })
        // Not restarted by the system if killed. The next check needs a new start call.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A check still running when the service is destroyed is cancelled, so its result is never
        // applied.
        RxUtils.disposeIfNot(disposable)
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, GPSService::class.java))
        }
    }
}
