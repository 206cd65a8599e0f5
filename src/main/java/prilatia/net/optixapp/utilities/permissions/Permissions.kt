package prilatia.net.optixapp.utilities.permissions

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks the user for the permission unless it is granted already; either way the answer comes to
 * the fragment's onRequestPermissionsResult with the request code.
 */
fun Fragment.checkPermission(permission: String, requestCode: Int) {
    if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(arrayOf(permission), requestCode)
    } else {
        onRequestPermissionsResult(requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
    }
}
