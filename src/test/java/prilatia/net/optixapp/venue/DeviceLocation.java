package prilatia.net.optixapp.venue;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

/**
 * The device's location for tests, in place of Google Play services' location service, which is
 * not on the test's device: location settings are on, and each update request gets the fix set here.
 */
public final class DeviceLocation {
    private static Location location;

    private DeviceLocation() {
    }

    public static void set(double latitude, double longitude) {
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    @Implements(SettingsClient.class)
    public static class ShadowSettingsClient {
        @Implementation
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
    }

    @Implements(FusedLocationProviderClient.class)
    public static class ShadowFusedLocationProviderClient {
        @Implementation
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
            return Tasks.forResult(null);
        }

        @Implementation
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            return Tasks.forResult(null);
        }
    }
}
