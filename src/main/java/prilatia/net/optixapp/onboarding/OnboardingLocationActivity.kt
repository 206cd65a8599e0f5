/*
 * Asks for location access during onboarding and then hands the optional OnBoardingAssets on to
 * the notification step. The main button checks three cases in order. It requests fine location if
 * permission is missing, opens the system location settings if location services are off, and
 * otherwise moves on. The text link skips location entirely and moves on. The permission result
 * comes back through onRequestPermissionsResult, matched by FINE_LOCATION_CODE. On grant it moves
 * on; on denial it shows a toast and keeps the user here.
 */
package prilatia.net.optixapp.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.geolocation.monitoring.DeviceMetrics
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxLocationProvider

/**
 * Prompting user to allow Optix to use his location
 */
class OnboardingLocationActivity : GenericActivity(){

    /**
     * Null when the intent carries no assets. It is passed on unchanged to the next screen in
     * every path.
     */
    var onboardingAsset : OnBoardingAssets? = null;
    private var locationProvider: RxLocationProvider? = null

    /**
     * Request code that links the request made in checkPermission to the matching branch in
     * onRequestPermissionsResult.
     */
    private val FINE_LOCATION_CODE = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_onboarding_location)
        setAllowTermsAndConditionsCheck(false)

        setupDefaultToolbar("")

        // A missing bundle or key leaves onboardingAsset null. A value of another type makes the
        // cast throw ClassCastException.
        if (intent.extras != null && intent.extras!!.containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS))
                onboardingAsset = intent.extras!!.get(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) as OnBoardingAssets

        val locationButton = findViewById<Button>(R.id.locationButton)

        locationButton.setOnClickListener{
            AmplitudeAnalytics.trackEvent(this,"Onboarding Location Screen - Use Location Confirm pressed")

            // Permission is checked before the device location switch, so the settings screen only
            // opens once permission is already held.
            if (!DeviceMetrics.checkAllLocationPermission(this)){
                AmplitudeAnalytics.trackEvent(this,"Onboarding Location Screen - Permission Asked")
                // The answer comes back asynchronously through onRequestPermissionsResult under
                // FINE_LOCATION_CODE.
                checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, FINE_LOCATION_CODE)
            }
            else if(!APIAuthService.isLocationEnabled(this)){
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            else {
                OptixNavUtils.OnBoarding.openOnBoardingNotification(this,onboardingAsset)
            }
        }

        // Skipping location leads to the same next screen without any permission request.
        findViewById<TextView>(R.id.manualTextView).setOnClickListener{
            AmplitudeAnalytics.trackEvent(this,"Onboarding Location Screen - No Location Confirm pressed")

            OptixNavUtils.OnBoarding.openOnBoardingNotification(this,onboardingAsset)
        }
    }

    companion object{
        val ON_BOARDING_ASSETS = "on_boarding_assets"

        @JvmStatic
        fun getStartingIntent(context: Context,onBoardingAssets: OnBoardingAssets?) : Intent{

            val intent = Intent(context, OnboardingLocationActivity::class.java)

            // Null assets add no extra at all, rather than storing a null value under the key.
            onBoardingAssets?.let {
                intent.putExtra(ON_BOARDING_ASSETS, onBoardingAssets)
            }

            return intent;
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Makes the toolbar's up arrow behave like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    protected fun checkPermission(permission: String, permissionCode: Int) {
        // From API 23, permissions are granted at runtime, and the request is made only when
        // permission is not yet held, so an already granted permission triggers no callback. Below
        // 23, permissions are granted at install. In that case the result handler is called
        // directly with the package manager's current state. For example, a granted permission
        // gives grantResults [PERMISSION_GRANTED], and onboarding moves on.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                            permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(permission), permissionCode)
            }
        } else {
            onRequestPermissionsResult(permissionCode, arrayOf(permission), intArrayOf(packageManager.checkPermission(permission, packageName)))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            FINE_LOCATION_CODE -> {
                // An interrupted permission request returns an empty array. Nothing happens then,
                // and the user stays on this screen.
                if (grantResults.size > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        AmplitudeAnalytics.trackEvent(this,"Onboarding Location Screen - Permission Allowed")
                        OptixNavUtils.OnBoarding.openOnBoardingNotification(this,onboardingAsset)
                    }else {
                        AmplitudeAnalytics.trackEvent(this,"Onboarding Location Screen - Permission Denied")
                        // After a denial the user stays here, and the manual text link is still a
                        // way forward.
                        Toast.makeText(this, "Please grant location permission.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
