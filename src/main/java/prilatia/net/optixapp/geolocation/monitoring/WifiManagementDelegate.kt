/*
 * Reports whether the connected Wi-Fi name matches any stored venue SSID.
 */
package prilatia.net.optixapp.geolocation.monitoring

import android.content.Context
import io.reactivex.Flowable
import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.PersistenceUtil

class WifiManagementDelegate(val context: Context) {

    private fun getWifiList(context: Context): Flowable<Set<String>> {
        return Flowable.just(PersistenceUtil.getWifiSSIDList(context))
    }

    fun isConnectedToVenueWifi(context: Context, connectedWifi: String): Flowable<Boolean> {
        return getWifiList(context)
            .flatMap {
                LocationsLog.i("Device has connected to Wifi: $connectedWifi")
                LocationsLog.d("List of wifi: $it")
                // Matching is by substring, so a connected name like Cafe_5G matches a stored
                // Cafe. An empty stored set gives false.
                Flowable.just(it.any { connectedWifi.contains(it) })
            }
    }
}
