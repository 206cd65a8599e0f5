/*
 * Lets a user pick three push notification settings during onboarding and saves them before moving
 * on. onCreate injects the repository, builds a SettingsViewModel attached to this activity as its
 * view, and binds one switch per cell to a status field. It then asks the view model for the
 * current settings, which come back through triggerSettingSwitches, showRefreshing and showError.
 * Each toggle updates its status field, logs an analytics event and relabels the confirm button.
 * Confirm goes through a permission step and then updateNotification, which saves the three
 * statuses in sequence and on success opens the sections overview.
 */
package prilatia.net.optixapp.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.activities.more.SettingsLifecycle
import prilatia.net.optixapp.activities.more.SettingsViewModel
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.widgets.DoneButtonLayout
import java.util.HashMap

/**
 * Implements SettingsLifecycle.View so the view model can push loaded settings, loading state and
 * errors back into this screen.
 */
class OnboardingNotificationActivity : GenericActivity(), SettingsLifecycle.View {

    /**
     * Filled by getAppComponent().inject in onCreate, which must run before the view model is
     * built because the repository is handed to it.
     */
    @Inject
    lateinit var userRepository: UserRepository

    private lateinit var confirmButton: DoneButtonLayout

    private lateinit var viewModel: SettingsLifecycle.ViewModel
    /**
     * Bound in onCreate from each cell's switchButton; triggerSettingSwitches writes to them, so
     * they must be bound before getSettingsInfo is called.
     */
    lateinit var bookingReminderPushNotificationSwitch: SwitchCompat
    lateinit var cancellationPushNotificationSwitch: SwitchCompat
    lateinit var postCommentedPushNotificationSwitch: SwitchCompat
    private var onboardingAsset: OnBoardingAssets? = null
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val NOTIFICATION_CODE = 4

    /**
     * Holds the save chain started by updateNotification so onDestroy can dispose of it.
     */
    private val disposable = CompositeDisposable()
    /**
     * These start OFF and change only through the switch listeners; updateNotification sends these
     * fields rather than reading the switches.
     */
    var cancellationPushNotificationSwitchStatus = NotificationSettingItem.NotificationStatus.OFF
    var bookingReminderPushNotificationSwitchStatus = NotificationSettingItem.NotificationStatus.OFF
    var postCommentedPushNotificationSwitchStatus = NotificationSettingItem.NotificationStatus.OFF

    companion object {
        val ON_BOARDING_ASSETS = "on_boarding_assets"
        val ACTIVE_ON_BOARDING = "active_on_boarding"
        @JvmStatic
        fun getStartingIntent(context: Context, onBoardingAssets: OnBoardingAssets?): Intent {
            val intent = Intent(context, OnboardingNotificationActivity::class.java)
            onBoardingAssets?.apply {
                intent.putExtra(ON_BOARDING_ASSETS, this)
            }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getAppComponent().inject(this)
        setContentView(R.layout.activity_onboarding_notification)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")
        val app = PrilatiaApplication.instance(this)
        viewModel = SettingsViewModel(app, userRepository).apply {
            onViewAttached(this@OnboardingNotificationActivity)
        }
        // The assets are only passed on to the sections overview after a successful save; an
        // absent key leaves onboardingAsset null.
        intent?.extras?.apply {
            if (containsKey(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS)) {
                onboardingAsset = get(OnboardingSectionsOverviewActivity.ON_BOARDING_ASSETS) as OnBoardingAssets
            }
        }

        // Each cell reuses the same titleTextView and switchButton ids, so the lookups are scoped
        // to the cell through apply. Checked maps to ON and unchecked to OFF.
        findViewById<ViewGroup>(R.id.bookingCancelledPushNotificationCell).apply {
            findTextView(this, R.id.titleTextView).setText(R.string.bookingCancelledPushNotification)
            cancellationPushNotificationSwitch = findViewById(R.id.switchButton)
            cancellationPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
                cancellationPushNotificationSwitchStatus = if (isChecked) NotificationSettingItem.NotificationStatus.ON
                                                            else NotificationSettingItem.NotificationStatus.OFF
                changeNextButtonTitle()
            }
        }

        findViewById<ViewGroup>(R.id.bookingReminderPushNotificationCell).apply {
            findTextView(this, R.id.titleTextView).setText(R.string.bookingReminderPushNotification)
            bookingReminderPushNotificationSwitch = findViewById(R.id.switchButton)
            bookingReminderPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
                bookingReminderPushNotificationSwitchStatus = if (isChecked) NotificationSettingItem.NotificationStatus.ON
                                                              else NotificationSettingItem.NotificationStatus.OFF
                changeNextButtonTitle()
            }
        }

        findViewById<ViewGroup>(R.id.postCommentedPushNotificationCell).apply {
            findTextView(this, R.id.titleTextView).setText(R.string.postCommentedPushNotification)
            postCommentedPushNotificationSwitch = findViewById(R.id.switchButton)
            postCommentedPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
                postCommentedPushNotificationSwitchStatus = if (isChecked) NotificationSettingItem.NotificationStatus.ON
                                                              else NotificationSettingItem.NotificationStatus.OFF
                changeNextButtonTitle()
            }
        }
        confirmButton = findViewById<DoneButtonLayout>(R.id.doneButton)
        confirmButton.showBlackLine(false)
        confirmButton.setPrimaryButtonClickListener {
            // On Android M and above without the permission, the save waits for
            // onRequestPermissionsResult; in every other case it runs at once.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY, NOTIFICATION_CODE)
            } else {
                updateNotification()
            }
        }
        // Results arrive through triggerSettingSwitches, so this call comes after all three
        // switches are bound.
        viewModel.getSettingsInfo(true)
    }

    /**
     * Logs the three statuses, then chains the three updates with flatMap so each one starts only
     * after the previous one emits. An error in any step skips the remaining steps and shows a
     * toast. Updates that already succeeded stay saved.
     */
    private fun updateNotification() {
        val eventMap = HashMap<String, String>()
        eventMap["cancellationStatus"] = cancellationPushNotificationSwitchStatus.toString()
        eventMap["bookingReminderStatus"] = bookingReminderPushNotificationSwitchStatus.toString()
        eventMap["postCommentedStatus"] = postCommentedPushNotificationSwitchStatus.toString()
        AmplitudeAnalytics.trackEvent(this, "Onboarding Notifications - Confirm pressed", eventMap)
        // Setting ids: booking cancellation push, booking reminder push, post commented push
        disposable.addAll(
            userRepository.updateNotificationSettings(23, cancellationPushNotificationSwitchStatus)
                .flatMap { userRepository.updateNotificationSettings(24, bookingReminderPushNotificationSwitchStatus) }
                .flatMap { userRepository.updateNotificationSettings(30, postCommentedPushNotificationSwitchStatus) }
                .withDefaultThreading()
                .subscribe({
                    // The welcome step is marked finished before navigating.
                    PersistenceUtil.finishOnboardingWelcome(this)
                    OptixNavUtils.OnBoarding.openOnBoardingSectionsOverviewPage(this, onboardingAsset)
                }, { error ->
                    Toast.makeText(this, error.localizedMessage ?: error.toString(), Toast.LENGTH_LONG).show()
                })
        )
    }

    /**
     * Logs every toggle and picks the button label from the three statuses. For example, with all
     * three OFF it shows "Set up notifications later", and turning on only the reminder switch
     * changes it to "Allow notifications".
     */
    private fun changeNextButtonTitle() {
        val eventMap = HashMap<String, String>()
        eventMap["cancellationStatus"] = cancellationPushNotificationSwitchStatus.toString()
        eventMap["bookingReminderStatus"] = bookingReminderPushNotificationSwitchStatus.toString()
        eventMap["postCommentedStatus"] = postCommentedPushNotificationSwitchStatus.toString()
        AmplitudeAnalytics.trackEvent(this, "Onboarding Notifications - Item toggled", eventMap)
        confirmButton.setPrimaryActionButtonText(if (cancellationPushNotificationSwitchStatus == NotificationSettingItem.NotificationStatus.ON
                                                || bookingReminderPushNotificationSwitchStatus == NotificationSettingItem.NotificationStatus.ON
                                                || postCommentedPushNotificationSwitchStatus == NotificationSettingItem.NotificationStatus.ON) {
            "Allow notifications"
        } else {
            "Set up notifications later"
        })
    }

    /**
     * A hidden flag makes that switch disabled and dimmed. Setting isChecked fires the change
     * listener only when the value differs, so loaded ON values update the status fields, log a
     * toggle event and relabel the button, while OFF values leave the initial OFF status in place.
     */
    override fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo) {
        setNotificationSwitchEnabled(!settingsInfo.bookingCancellationPushHidden, cancellationPushNotificationSwitch)
        setNotificationSwitchEnabled(!settingsInfo.postCommentedPushHidden, postCommentedPushNotificationSwitch)
        setNotificationSwitchEnabled(!settingsInfo.bookingReminderHidden, bookingReminderPushNotificationSwitch)
        cancellationPushNotificationSwitch.isChecked = settingsInfo.bookingCancellationPushNotification
        postCommentedPushNotificationSwitch.isChecked = settingsInfo.postCommentedPushNotification
        bookingReminderPushNotificationSwitch.isChecked = settingsInfo.bookingReminderPushNotification
    }

    /**
     * Disabled switches drop to 0.7 alpha. They keep their loaded checked state, and that status
     * is still sent on confirm.
     */
    private fun setNotificationSwitchEnabled(enabled: Boolean, switchCompat: SwitchCompat) {
        if (!enabled) {
            switchCompat.alpha = 0.7f
        } else switchCompat.alpha = 1f
        switchCompat.isEnabled = enabled
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Clearing disposes of a pending save chain so its callbacks do not run against a
        // destroyed activity.
        disposable.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow behaves the same as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The view model's loading state is shown as the confirm button's loading animation.
     */
    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) {
            confirmButton.showLoadingAnimation()
        } else {
            confirmButton.hideLoadingAnimation()
        }
    }

    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }

    /**
     * Below API 23 there is no runtime request: the install-time grant state is fed straight into
     * onRequestPermissionsResult, so that method handles both paths. On 23 and above a request is
     * made only when the permission is not yet granted.
     */
    protected fun checkPermission(permission: String, permissionCode: Int) {
        if (Build.VERSION.SDK_INT < 23) {
            val permissionCheck = packageManager.checkPermission(permission, packageName)
            onRequestPermissionsResult(permissionCode, arrayOf(permission), intArrayOf(permissionCheck))
            return
        }
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Ask the user for permission
            ActivityCompat.requestPermissions(this, arrayOf(permission), permissionCode)
        }
    }

    /**
     * Only NOTIFICATION_CODE is handled. Empty grantResults, as when the request is cancelled,
     * does nothing and leaves the user on this screen. A denial shows a toast and skips the save.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            NOTIFICATION_CODE -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        updateNotification()
                    } else {
                        Toast.makeText(this, "Please grant notification permission.", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }
}
