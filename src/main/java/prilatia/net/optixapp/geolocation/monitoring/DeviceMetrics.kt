package prilatia.net.optixapp.geolocation.monitoring

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.UUID

/** Facts about this device that the server and the location features need. */
object DeviceMetrics {
    private const val DEVICE_ID = "device_id"

    /** This installation's id: made once, kept across log-outs. */
    @JvmStatic
    fun getDeviceID(context: Context): String {
        val prefs = context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE)
        return prefs.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(DEVICE_ID, it).apply()
        }
    }

    /** Whether both the fine and the coarse location permission are granted. */
    @JvmStatic
    fun checkAllLocationPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
}
