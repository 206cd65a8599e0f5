// Stands in for the door-access provider's SDK, which fetches the member's mobile door keys; it
// can't run here, so fetching is only logged.
package prilatia.net.optixapp.doorAccess;

import android.util.Log;

public final class DoorAccessService {
    private DoorAccessService() {
    }

    public static void fetchCredentials() {
        fetchCredentials(0);
    }

    public static void fetchCredentials(int delaySeconds) {
        Log.i("DoorAccessService", "fetch door credentials in " + delaySeconds + " s");
    }
}
