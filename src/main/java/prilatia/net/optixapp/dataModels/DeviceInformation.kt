package prilatia.net.optixapp.dataModels

import android.content.Context
import android.os.Build
import prilatia.net.optixapp.BuildConfig
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.utilities.PersistenceUtil

/** What the server is told about this device and app when it registers it for push messages. */
class DeviceInformation(context: Context) {
    val deviceId: String = DeviceMetrics.getDeviceID(context)
    val deviceTypeId: Int = ANDROID
    val pushToken: String = PersistenceUtil.getFireBaseToken(context)
    val model: String = Build.MODEL
    val osVersion: String = Build.VERSION.RELEASE
    val appVersion: String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    val appBuild: Int = BuildConfig.VERSION_CODE
    val packageName: String = context.packageName

    /** 1 when the app may use the location, 0 when not. */
    val locationStatus: Int = if (DeviceMetrics.checkAllLocationPermission(context)) 1 else 0

    /** The version without its build number: "7.5.2" for "7.5.2 (12)". */
    fun trimmedAppVersion(): String = BuildConfig.VERSION_NAME

    companion object {
        private const val ANDROID = 2
    }
}
