/*
 * Helpers for venue geofencing. One finds which venue's circle contains a measured location, and
 * the other switches the device between silenced and normal notifications on entering or leaving a
 * venue. Both are static and keep no state of their own.
 */
package prilatia.net.optixapp.geolocation.geofence

import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.media.AudioManager
import android.os.Build
import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class LocationUtils {

    companion object {

        @JvmStatic
        fun withinAnyVenueRange(measuredLocation: Location, locations: List<VenueLocation>): VenueLocation? {
            for (location in locations) {
                val geofenceLocation = Location("fused")
                geofenceLocation.latitude = location.latitude
                geofenceLocation.longitude = location.longitude

                if (isWithinRange(geofenceLocation, location.radius, measuredLocation)) {
                    return location
                }
            }
            return null
        }

        private fun isWithinRange(geofenceLocation: Location, geofenceRadius: Double, measuredLocation: Location): Boolean {
            // distanceTo gives meters, so the radius is read as meters. The boundary counts as
            // inside: a point 50.0 m away with a radius of 50.0 matches.
            return geofenceLocation.distanceTo(measuredLocation) <= geofenceRadius
        }

        @JvmStatic
        fun turnSilentModeOn(context: Context, inVenue: Boolean) {
            // Does nothing unless the stored silent-mode permission is set. inVenue true silences
            // the device, and false restores normal behaviour.
            if (PersistenceUtil.getSilentModePermission(context)) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and up, nothing changes without notification-policy access, and
                    // the ringer-mode path is not tried as a fallback.
                    if (manager != null && manager.isNotificationPolicyAccessGranted) {
                        if (inVenue) {
                            LocationsLog.d("geolocation INTERRUPTION_FILTER_NONE")
                            manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)

                        } else {
                            LocationsLog.d("geolocation INTERRUPTION_FILTER_ALL")
                            manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
                        }
                    }
                } else {
                    // Below API 23 the ringer mode is switched instead of the interruption filter.
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                    if (audioManager != null) {
                        if (inVenue) {
                            LocationsLog.d("geolocation RINGER_MODE_VIBRATE")
                            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
                        } else {
                            LocationsLog.d("geolocation RINGER_MODE_NORMAL")
                            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                        }
                    }
                }
            }
        }
    }

}
