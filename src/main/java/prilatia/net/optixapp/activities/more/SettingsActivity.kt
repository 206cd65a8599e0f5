/*
 * Builds the settings screen, which shows a user's push and email notification switches, directory
 * listing, tracking, notification-settings shortcut and silent mode, and sends each change to a
 * SettingsViewModel. onCreate fills every section's text and icons, hides cells whose feature
 * flags are off, keeps references to the switches, starts the loading screen and asks the view
 * model for settings. When the view model returns a SettingsInfo through triggerSettingSwitches,
 * the switches get their enabled and checked states first, and only then are change listeners
 * attached. After that, each toggle calls updateNotificationSettings or updateMember. Silent mode
 * is stored locally through PersistenceUtil and may start GPSService, either directly or after the
 * do-not-disturb access screen returns.
 */
package prilatia.net.optixapp.activities.more

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat

import java.io.Serializable

import javax.inject.Inject

import prilatia.net.optixapp.Features
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.fragments.Dialogs.TextInputDialogFragment
import prilatia.net.optixapp.geolocation.geofence.GPSService
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView

/**
 * Acts as the SettingsLifecycle.View that the view model drives through triggerSettingSwitches,
 * showRefreshing and showError. It also receives text from TextInputDialogFragment through
 * onReturnText.
 */
class SettingsActivity : GenericActivity(), SettingsLifecycle.View, TextInputDialogFragment.TextInputDialogInterface {

    companion object {
        /**
         * Dialog type ids; onReturnText acts only when the returned dialogType equals
         * PHONE_DIALOG_FRAGMENT.
         */
        val EMPTY_DIALOG_FRAGMENT = 0
        val PHONE_DIALOG_FRAGMENT = 1
        /**
         * Request code passed with the do-not-disturb access screen; onActivityResult matches on
         * it to start GPSService once that screen returns.
         */
        val DO_NOT_DISTURB_REQUEST_CODE = 18

        @JvmStatic
        fun getStartingIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    /**
     * Which step of loading startupProcessController is handling: INITIAL from onCreate, TRACKING
     * once triggerSettingSwitches has applied the settings.
     */
    private enum class LoadingProcess {
        INITIAL, TRACKING
    }

    /**
     * Filled by the appComponent injection in onCreate; it must be set before SettingsViewModel is
     * built, because it is passed to that constructor.
     */
    @Inject
    lateinit var userRepository: UserRepository
    /**
     * Each switch field is bound in onCreate, even for cells that feature flags hide, because
     * triggerSettingSwitches and addSwitchListeners use every one of them without checking
     * visibility.
     */
    private lateinit var bookingEndingPushNotificationSwitch: SwitchCompat
    private lateinit var bookingInvitationPushNotificationSwitch: SwitchCompat
    private lateinit var bookingReminderPushNotificationSwitch: SwitchCompat
    private lateinit var cancellationNotificationSwitch: SwitchCompat
    private lateinit var cancellationPushNotificationSwitch: SwitchCompat
    private lateinit var changeNotificationSwitch: SwitchCompat
    private lateinit var checkInConfirmationPushNotificationSwitch: SwitchCompat
    private lateinit var checkInReminderPushNotificationSwitch: SwitchCompat
    private lateinit var confirmationNotificationSwitch: SwitchCompat
    private lateinit var feedPostPushNotificationSwitch: SwitchCompat
    private lateinit var listOnDirectorySwitch: SwitchCompat
    private lateinit var postCommentedPushNotificationSwitch: SwitchCompat
    private lateinit var trackingSwitch: SwitchCompat
    /**
     * Built in onCreate, attached to this view there and detached in onDestroy.
     */
    private lateinit var viewModel: SettingsLifecycle.ViewModel
    private var currentDialogFragmentType = EMPTY_DIALOG_FRAGMENT

    /**
     * The order matters: the venue flag is set before super, injection comes before the view
     * model, and views are bound before loading starts, since the settings callback touches every
     * switch field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the flag is already in place while GenericActivity's own
        // onCreate runs.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupDefaultToolbar("Settings")
        // Injection has to come before the next line; reading the lateinit userRepository earlier
        // would throw UninitializedPropertyAccessException.
        PrilatiaApplication.appComponent(this).inject(this)
        viewModel = SettingsViewModel(PrilatiaApplication.instance(this), userRepository)
        // Attaches the view before any request is made, so callbacks from getSettingsInfo below
        // have a view to reach.
        viewModel.onViewAttached(this)

        findViewById<ViewGroup>(R.id.contactSectionTitle).findTextView(R.id.titleTextView).setText(R.string.contact_subtitle)
        findViewById<ViewGroup>(R.id.contactSectionTitle).findViewById<View>(R.id.sectionTopBorder).visibility = View.INVISIBLE

        val pushNotificationSectionTitle = findViewById<ViewGroup>(R.id.pushNotificationSectionTitle)
        pushNotificationSectionTitle.findTextView(R.id.titleTextView).setText(R.string.pushNotification_subtitle)
        // Unlike the contact title, which hides its top border, the later section titles show top
        // padding and a border to separate them from the section above.
        pushNotificationSectionTitle.findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE
        pushNotificationSectionTitle.findViewById<View>(R.id.sectionTopBorder).visibility = View.VISIBLE

        val bookingCancelledPushNotificationCell = findViewById<ViewGroup>(R.id.bookingCancelledPushNotificationCell)
        bookingCancelledPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.bookingCancelledPushNotification)
        bookingCancelledPushNotificationCell.findImageView(R.id.mainImageView).setBackgroundResource(R.drawable.ic_push_notifications)
        cancellationPushNotificationSwitch = bookingCancelledPushNotificationCell.findViewById(R.id.switchButton)

        val bookingReminderPushNotificationCell = findViewById<ViewGroup>(R.id.bookingReminderPushNotificationCell)
        bookingReminderPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.bookingReminderPushNotification)
        bookingReminderPushNotificationSwitch = bookingReminderPushNotificationCell.findViewById(R.id.switchButton)

        val feedPostPushNotificationCell = findViewById<ViewGroup>(R.id.feedPostPushNotificationCell)
        val postCommentedPushNotificationCell = findViewById<ViewGroup>(R.id.postCommentedPushNotificationCell)
        // Both feed switches are bound before the feature check, so the later lateinit reads
        // succeed even when their cells end up GONE.
        feedPostPushNotificationSwitch = feedPostPushNotificationCell.findViewById(R.id.switchButton)
        postCommentedPushNotificationSwitch = postCommentedPushNotificationCell.findViewById(R.id.switchButton)
        // The feed-post cell needs only feature.feed. The post-comment cell needs feature.feed
        // plus both feature.comment_to_post and feature.post_to_feed; with feed on and
        // comment_to_post off, only the feed-post cell is shown.
        if (Features.with(this).hasFeature("feature.feed")) {
            feedPostPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.feedPostPushNotification)
            feedPostPushNotificationCell.visibility = View.VISIBLE
            if (Features.with(this).hasFeature("feature.comment_to_post") && Features.with(this).hasFeature("feature.post_to_feed")) {
                postCommentedPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.postCommentedPushNotification)
                postCommentedPushNotificationCell.visibility = View.VISIBLE
            } else {
                postCommentedPushNotificationCell.visibility = View.GONE
            }
        } else {
            feedPostPushNotificationCell.visibility = View.GONE
            postCommentedPushNotificationCell.visibility = View.GONE
        }

        val emailNotificationSectionTitle = findViewById<ViewGroup>(R.id.notificationSectionTitle)
        emailNotificationSectionTitle.findTextView(R.id.titleTextView).setText(R.string.emailNotification_subtitle)
        emailNotificationSectionTitle.findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE
        emailNotificationSectionTitle.findViewById<View>(R.id.sectionTopBorder).visibility = View.VISIBLE

        val bookingConfirmationNotificationCell = findViewById<ViewGroup>(R.id.bookingConfirmationNotificationCell)
        bookingConfirmationNotificationCell.findTextView(R.id.titleTextView).setText(R.string.emailConfirmationNotificationTitle)
        bookingConfirmationNotificationCell.findImageView(R.id.mainImageView).setBackgroundResource(R.drawable.ic_email_notification)
        confirmationNotificationSwitch = bookingConfirmationNotificationCell.findViewById(R.id.switchButton)

        val bookingCancellationNotificationCell = findViewById<ViewGroup>(R.id.bookingCancellationNotificationCell)
        bookingCancellationNotificationCell.findTextView(R.id.titleTextView).setText(R.string.emailCancellationNotificationTitle)
        cancellationNotificationSwitch = bookingCancellationNotificationCell.findViewById(R.id.switchButton)

        val bookingChangesNotificationCell = findViewById<ViewGroup>(R.id.bookingChangesNotificationCell)
        bookingChangesNotificationCell.findTextView(R.id.titleTextView).setText(R.string.emailChangeNotificationTitle)
        changeNotificationSwitch = bookingChangesNotificationCell.findViewById(R.id.switchButton)

        val checkInReminderPushNotificationCell = findViewById<ViewGroup>(R.id.checkInReminderPushNotificationCell)
        // The check-in switches are bound before the feature check for the same reason as the feed
        // switches: they are used later whether shown or not.
        checkInReminderPushNotificationSwitch = checkInReminderPushNotificationCell.findViewById(R.id.switchButton)

        val checkInConfirmationPushNotificationCell = findViewById<ViewGroup>(R.id.checkInConfirmationPushNotificationCell)
        checkInConfirmationPushNotificationSwitch = checkInConfirmationPushNotificationCell.findViewById(R.id.switchButton)
        // Both check-in cells are shown or hidden together, depending only on feature.check_in.
        if (Features.with(this).hasFeature("feature.check_in")) {
            checkInReminderPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.checkInReminderPushNotification)
            checkInReminderPushNotificationCell.visibility = View.VISIBLE
            checkInConfirmationPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.checkInConfirmationPushNotification)
            checkInConfirmationPushNotificationCell.visibility = View.VISIBLE
        } else {
            checkInReminderPushNotificationCell.visibility = View.GONE
            checkInConfirmationPushNotificationCell.visibility = View.GONE
        }

        val bookingEndingPushNotificationCell = findViewById<ViewGroup>(R.id.bookingEndingPushNotificationCell)
        bookingEndingPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.bookingEndingPushNotification)
        bookingEndingPushNotificationSwitch = bookingEndingPushNotificationCell.findViewById(R.id.switchButton)

        val bookingInvitationPushNotificationCell = findViewById<ViewGroup>(R.id.bookingInvitationPushNotificationCell)
        bookingInvitationPushNotificationCell.findTextView(R.id.titleTextView).setText(R.string.bookingInvitationPushNotification)
        bookingInvitationPushNotificationSwitch = bookingInvitationPushNotificationCell.findViewById(R.id.switchButton)

        val passwordChangeCell = findViewById<ViewGroup>(R.id.passwordChangeCell)
        // The touch listener opens ChangePasswordActivity and returns false, so the touch event is
        // not consumed here.
        passwordChangeCell.setOnTouchListener { v, _ ->
            startActivity(Intent(this@SettingsActivity, ChangePasswordActivity::class.java))
            v.performClick()
            false
        }
        passwordChangeCell.findTextView(R.id.titleTextView).setText(R.string.passwordNotification_subtitle)
        passwordChangeCell.findImageView(R.id.iconImageView).setBackgroundResource(R.drawable.ic_locked)
        passwordChangeCell.findViewById<ViewGroup>(R.id.sectionBottomPadding).visibility = View.VISIBLE

        findViewById<ViewGroup>(R.id.sectionTitle).findTextView(R.id.titleTextView).setText(R.string.settings_subtitle)
        findViewById<ViewGroup>(R.id.sectionTitle).findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE

        val trackingCell = findViewById<ViewGroup>(R.id.trackingCell)
        trackingCell.findTextView(R.id.titleTextView).setText(R.string.settingsTrackingTitle)
        trackingCell.findTextView(R.id.subtitleTextView).setText(R.string.settingsTrackingSubtitle)
        trackingSwitch = trackingCell.findViewById(R.id.switchButton)
        // Starts from the cached anonymity tracking value, so the switch shows something before
        // loading ends; triggerSettingSwitches later overwrites it with
        // settingsInfo.anonymousTracking.
        trackingSwitch.isChecked = APIAuthService.getCachedAnonymityTrackingSetting(this)

        val listOnDirectoryCell = findViewById<ViewGroup>(R.id.listOnDirectoryCell)
        listOnDirectoryCell.findTextView(R.id.titleTextView).setText(R.string.settingsListOnDirectoryTitle)
        listOnDirectoryCell.findTextView(R.id.subtitleTextView).setText(R.string.settingsListOnDirectorySubtitle)
        listOnDirectorySwitch = listOnDirectoryCell.findViewById(R.id.switchButton)

        findViewById<ViewGroup>(R.id.locationSectionTitle).findTextView(R.id.titleTextView).setText(R.string.settings_location_title)
        findViewById<ViewGroup>(R.id.locationSectionTitle).findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE

        val locationCell = findViewById<ViewGroup>(R.id.locationCell)
        locationCell.findTextView(R.id.titleTextView).setText(R.string.settingsLocationTitle)
        // Despite the cell's location title, the click opens the system notification settings for
        // this app, passing the package name and uid under the "app_package" and "app_uid" extras.
        locationCell.setOnClickListener {
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo?.uid as Serializable?)
            // From Oreo on, the package is also passed under android.provider.extra.APP_PACKAGE,
            // the extra key that Settings reads on those versions.
            if (AppUtil.isOreoAndAbove()) {
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
            }
            startActivity(intent)
        }

        val silentModeCell = findViewById<ViewGroup>(R.id.silentModeCell)
        silentModeCell.findTextView(R.id.titleTextView).setText(R.string.silentModeTitle)
        silentModeCell.findTextView(R.id.subtitleTextView).setText(R.string.silentModeSubtitle)
        val silentModeSwitchCompat = silentModeCell.findViewById<SwitchCompat>(R.id.switchButton)
        // Silent mode is kept only on the device through PersistenceUtil and never goes through
        // the view model.
        silentModeSwitchCompat.isChecked = PersistenceUtil.getSilentModePermission(this)
        // The new value is saved first, whatever happens next. Turning the switch off only saves
        // false and starts nothing.
        silentModeSwitchCompat.setOnCheckedChangeListener { _, isChecked ->
            PersistenceUtil.setSilentModePermission(this, isChecked)
            if (isChecked) {
                val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Before API 23 there is no notification policy access check, so GPSService starts
                // right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!notificationManager.isNotificationPolicyAccessGranted) {
                        // Without do-not-disturb access, the system access screen is opened;
                        // GPSService is then started from onActivityResult instead of here.
                        startActivityForResult(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), DO_NOT_DISTURB_REQUEST_CODE)
                    } else {
                        GPSService.start(this)
                    }
                } else {
                    GPSService.start(this)
                }
            }
        }

        // Shows the loading screen; for tracking level 3 it stays up until triggerSettingSwitches
        // runs the TRACKING step.
        startupProcessController(LoadingProcess.INITIAL)
        // The answer comes back through triggerSettingSwitches, which applies the values and ends
        // the loading.
        viewModel.getSettingsInfo()
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so the view model no longer calls into an activity that
        // is going away.
        viewModel.onViewDetached()
        super.onDestroy()
    }

    /**
     * INITIAL always shows the loading screen. It returns early only when memberTrackingLevel is
     * 3, and otherwise falls through to hide it at once; for example, level 1 shows and then
     * immediately hides it. TRACKING does nothing in the when block and always hides the screen.
     */
    private fun startupProcessController(currentProcess: LoadingProcess) {
        when (currentProcess) {
            LoadingProcess.INITIAL -> {
                showLoadingScreen()
                if (VenueSettings.with(this).memberTrackingLevel == 3) {
                    return
                }
            }
            LoadingProcess.TRACKING -> {
            }
        }
        // Reached by INITIAL when the tracking level is not 3, and always by TRACKING.
        hideLoadingScreen(false)
    }

    /**
     * A disabled switch is dimmed to 70% alpha and cannot be toggled; an enabled one gets full
     * alpha. The switch must not be null, or the !! throws.
     */
    private fun setNotificationSwitchEnabled(isEnabled: Boolean, switchButton: SwitchCompat?) {
        if (isEnabled) {
            switchButton!!.alpha = 1f
        } else {
            switchButton!!.alpha = 0.7f
        }
        // The smart cast after !! lets this line use switchButton without another null check.
        switchButton.isEnabled = isEnabled
    }

    /**
     * Called with the loaded SettingsInfo. The enabled states, checked states, listeners and the
     * hiding of the loading screen are applied in that order.
     */
    override fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo) {
        trackingSwitch.isChecked = settingsInfo.anonymousTracking
        listOnDirectorySwitch.isChecked = settingsInfo.listOnDirectory

        // Each Hidden flag in SettingsInfo turns into a disabled and dimmed switch; the switch is
        // still shown and still gets its checked value below.
        var isEnabled = !settingsInfo.bookingConfirmationHidden
        setNotificationSwitchEnabled(isEnabled,confirmationNotificationSwitch )

        isEnabled = !settingsInfo.bookingChangesHidden
        setNotificationSwitchEnabled(isEnabled,changeNotificationSwitch )

        isEnabled = !settingsInfo.bookingCancellationHidden
        setNotificationSwitchEnabled(isEnabled,cancellationNotificationSwitch)

        isEnabled = !settingsInfo.bookingCancellationPushHidden
        setNotificationSwitchEnabled(isEnabled,cancellationPushNotificationSwitch)

        isEnabled = !settingsInfo.postCommentedPushHidden
        setNotificationSwitchEnabled(isEnabled,postCommentedPushNotificationSwitch)

        isEnabled = !settingsInfo.checkInReminderPushHidden
        setNotificationSwitchEnabled(isEnabled,checkInReminderPushNotificationSwitch)

        isEnabled = !settingsInfo.checkInConfirmationPushHidden
        setNotificationSwitchEnabled(isEnabled,checkInConfirmationPushNotificationSwitch)

        isEnabled = !settingsInfo.bookingReminderHidden
        setNotificationSwitchEnabled(isEnabled,bookingReminderPushNotificationSwitch)

        isEnabled = !settingsInfo.bookingEndingPushHidden
        setNotificationSwitchEnabled(isEnabled,bookingEndingPushNotificationSwitch)

        isEnabled = !settingsInfo.feedPostPushHidden
        setNotificationSwitchEnabled(isEnabled,feedPostPushNotificationSwitch)

        isEnabled = !settingsInfo.bookingInvitationPushHidden
        setNotificationSwitchEnabled(isEnabled,bookingInvitationPushNotificationSwitch)

        // Checked states are set while no change listeners are attached yet. Loading the values
        // therefore does not send them back through updateNotificationSettings.
        confirmationNotificationSwitch.isChecked = settingsInfo.bookingConfirmationNotification
        changeNotificationSwitch.isChecked = settingsInfo.bookingChangesNotification
        cancellationNotificationSwitch.isChecked = settingsInfo.bookingCancellationNotification
        cancellationPushNotificationSwitch.isChecked = settingsInfo.bookingCancellationPushNotification
        postCommentedPushNotificationSwitch.isChecked = settingsInfo.postCommentedPushNotification
        checkInReminderPushNotificationSwitch.isChecked = settingsInfo.checkInReminderPushNotification
        checkInConfirmationPushNotificationSwitch.isChecked = settingsInfo.checkInConfirmationPushNotification
        bookingReminderPushNotificationSwitch.isChecked = settingsInfo.bookingReminderPushNotification
        bookingEndingPushNotificationSwitch.isChecked = settingsInfo.bookingEndingPushNotification
        feedPostPushNotificationSwitch.isChecked = settingsInfo.feedPostPushNotification
        bookingInvitationPushNotificationSwitch.isChecked = settingsInfo.bookingInvitationPushNotification

        // Listeners are attached only after all switches hold the loaded values, so toggles from
        // here on come from the user.
        addSwitchListeners()

        // Hides the loading screen that INITIAL left up for tracking level 3, and hides it for
        // other levels too.
        startupProcessController(LoadingProcess.TRACKING)
    }

    /**
     * Each notification switch maps to one fixed type id. The id is sent with ON or OFF, which
     * follows the switch's new checked state.
     */
    private fun addSwitchListeners() {
        // The first argument of updateNotificationSettings is the notification setting type id
        cancellationPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // The cancellation push switch sends type 23; for example, unchecking it calls
                // updateNotificationSettings(23, OFF).
                viewModel.updateNotificationSettings(23, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(23, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        postCommentedPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(30, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(30, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        bookingReminderPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(24, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(24, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        confirmationNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(19, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(19, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        cancellationNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(20, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(20, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        changeNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(21, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(21, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        checkInReminderPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(27, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(27, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        checkInConfirmationPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(26, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(26, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        bookingEndingPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(32, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(32, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        feedPostPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(33, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(33, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        bookingInvitationPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(45, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(45, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        // The tracking cell's visibility is decided here, once settings have loaded, rather than
        // in onCreate.
        val trackingCell = findViewById<ViewGroup>(R.id.trackingCell)
        // Only at tracking level 3 is the tracking cell shown and its switch wired. At other
        // levels the cell is GONE and toggles on that switch send nothing.
        if (VenueSettings.with(this).memberTrackingLevel == 3) {
            trackingCell.visibility = View.VISIBLE
            // updateMember always gets both member flags as 1 or 0. The other flag is read from
            // listOnDirectorySwitch's current state, so turning tracking on with the directory
            // switch off sends updateMember(1, 0).
            trackingSwitch.setOnCheckedChangeListener { _, isChecked ->
                viewModel.updateMember(if (isChecked) 1 else 0, if (listOnDirectorySwitch.isChecked) 1 else 0)
            }
        } else {
            trackingCell.visibility = View.GONE
        }
        // Mirrors the tracking listener with the arguments kept in the same order. Turning the
        // directory listing off while tracking is checked sends updateMember(1, 0), even when the
        // tracking cell is hidden.
        listOnDirectorySwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.updateMember(if (trackingSwitch.isChecked) 1 else 0, if (isChecked) 1 else 0)
        }
    }

    /**
     * Text from dialogs of any other type, including EMPTY_DIALOG_FRAGMENT, is ignored.
     */
    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        if (dialogType == PHONE_DIALOG_FRAGMENT) {
            // A number that fails AppUtil.validatePhoneStringPattern shows a long toast and
            // returns, so updateUserInfo is never called with it.
            if (!AppUtil.validatePhoneStringPattern(text)) {
                Toast.makeText(this, "This phone number does not match the global standard", Toast.LENGTH_LONG).show()
                return
            }
            viewModel.updateUserInfo(text)
        }
    }

    /**
     * Lets the view model show or hide the same loading screen that startupProcessController uses;
     * instant is passed through unchanged.
     */
    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) {
            showLoadingScreen(instant)
        } else {
            hideLoadingScreen(instant)
        }
    }

    /**
     * The error code is not shown. The toast joins message and detail with one space.
     */
    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // GPSService starts once the do-not-disturb access screen returns, whatever the
        // resultCode, so it also starts if access was not granted.
        if (requestCode == DO_NOT_DISTURB_REQUEST_CODE) {
            GPSService.start(this)
        }
    }
}
