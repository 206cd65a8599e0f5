/*
 * Makes the device look as if Google Play services were present. install registers the services'
 * package and a token-request receiver and reinitialises Firebase, answerTokenRequests replies to
 * the app's token broadcasts, and locateDevice seeds the platform's GPS location, which the
 * FusedLocation and LocationSettings shadows then read. Call install before the app asks for a
 * token, answerTokenRequests after it has asked, and locateDevice before location is requested.
 * ANSWERED is static, so answered requests are remembered across calls.
 */
package prilatia.net.optixapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play services on the device, which Robolectric has not: the fused location
 * answers with the platform's last known location (tests add the shadows below with
 * instrumentedPackages "com.google.android.gms.location"), and the messaging registration answers
 * an app's token request with a new token.
 */
public final class GooglePlayServices {
    private static final String PACKAGE = "com.google.android.gms";
    /**
     * Holds the requests already replied to. Intent does not override equals, so each broadcast
     * object is tracked by identity and answered once, however often answerTokenRequests runs.
     */
    private static final Set<Intent> ANSWERED = new HashSet<>();

    private GooglePlayServices() {
    }

    /** Installs the services' package with its token-request receiver, and starts the app's messaging afresh. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 11_000_000;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        // The package asks for the C2DM SEND permission and has it granted.
        info.requestedPermissions = new String[]{"com.google.android.c2dm.permission.SEND"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        // A receiver in the services' package that matches the TOKEN_REQUEST action, so the app's
        // token-request broadcast resolves to a receiver.
        ComponentName receiver = new ComponentName(PACKAGE, PACKAGE + ".iid.InstanceIdReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
        // Firebase's instances are static. Clearing them and initialising with the current
        // application binds messaging to this test's app rather than to one from an earlier test.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
    }

    /** Answers each token request that the app has sent, with a new token. */
    public static void answerTokenRequests() {
        // getBroadcastIntents lists every broadcast sent so far, answered or not. ANSWERED.add
        // returns false for one already answered, and that one is skipped.
        for (Intent request : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (!"com.google.iid.TOKEN_REQUEST".equals(request.getAction()) || !ANSWERED.add(request)) continue;
            Message reply = Message.obtain();
            // The id is the request's kid extra followed by token- and a random UUID, so each
            // answer differs. A request without kid gives an id starting with null.
            reply.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                    .putExtra("registration_id", request.getStringExtra("kid") + "token-" + UUID.randomUUID());
            // The reply goes back through the Messenger the request carried, and a RemoteException
            // fails the test.
            try {
                ((Messenger) request.getParcelableExtra("google.messenger")).send(reply);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Puts the device at that place, with location on and permitted. */
    public static void locateDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // checkLocationSettings reports location as on exactly while this provider is enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The fix is stamped just before the current elapsed time, and the clock then moves a
        // second on, so the fix lies in the past when it is read.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() - 1_000_000);
        shadowOf(manager).simulateLocation(location);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    @Implements(FusedLocationProviderClient.class)
    public static class FusedLocation {
        @Implementation
        public Task<Location> getLastLocation() {
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // Returns null while no GPS location is known, for instance before locateDevice has
            // run.
            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        /** Each update request gets the last known location, on the request's looper. */
        @Implementation
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // The update goes through a Handler on the caller's looper, so the callback runs only
            // when that looper runs, for instance under StandIn.await on the main looper. Only one
            // update is sent per request.
            Location location = getLastLocation().getResult();
            new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
            return Tasks.forResult(null);
        }

        @Implementation
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            // No updates are kept, so there is nothing to remove.
            return Tasks.forResult(null);
        }
    }

    @Implements(SettingsClient.class)
    public static class LocationSettings {
        @Implementation
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            boolean on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            LocationSettingsResponse response = new LocationSettingsResponse();
            // The check always succeeds. GPS is usable and present while the provider is enabled,
            // network location is present but not usable, and BLE is neither.
            response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS, new LocationSettingsStates(on, false, false, on, true, false)));
            return Tasks.forResult(response);
        }
    }
}
