/*
 * Holds the attached view between onViewAttached and onViewDetached and reaches it only through a
 * nullable reference, so nothing is shown while detached. getSettingsInfo fetches the notification
 * settings and the member together and builds one SettingsInfo from the pair. The update methods
 * each send one change and report only failures. All requests go into one CompositeDisposable,
 * which onViewDetached clears, so requests still running then are dropped.
 */
package prilatia.net.optixapp.activities.more

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle

/**
 * The user's settings: which push and e-mail messages they get (by message type id), whether the
 * organization may track their presence and whether they are listed in the directory.
 */
class SettingsViewModel(private val app: PrilatiaApplication, private val userRepository: UserRepository) : SettingsLifecycle.ViewModel {

    /**
     * Null while detached, so late callbacks do nothing.
     */
    private var view: SettingsLifecycle.View? = null
    private val disposable = CompositeDisposable()

    /** For each kind of message: whether the user gets it, and whether it is hidden (locked by the organization). */
    class SettingsInfo(settings: NotificationSettings, member: Member) {
        // Keyed by typeId; if two items share an id, the later one wins.
        private val items = settings.items.associateBy { it.typeId }

        // Only 1 reads as on; 0 or any other value reads as off.
        val anonymousTracking = member.anonymousTracking == 1
        val listOnDirectory = member.listOnDirectory == 1

        // Each pair reads one message type id; an id absent from the server's list gives
        // notification off and hidden true.
        val bookingConfirmationNotification = isOn(19)
        val bookingConfirmationHidden = isHidden(19)
        val bookingCancellationNotification = isOn(20)
        val bookingCancellationHidden = isHidden(20)
        val bookingChangesNotification = isOn(21)
        val bookingChangesHidden = isHidden(21)
        val bookingCancellationPushNotification = isOn(23)
        val bookingCancellationPushHidden = isHidden(23)
        val bookingReminderPushNotification = isOn(24)
        val bookingReminderHidden = isHidden(24)
        val checkInConfirmationPushNotification = isOn(26)
        val checkInConfirmationPushHidden = isHidden(26)
        val checkInReminderPushNotification = isOn(27)
        val checkInReminderPushHidden = isHidden(27)
        val postCommentedPushNotification = isOn(30)
        val postCommentedPushHidden = isHidden(30)
        val bookingEndingPushNotification = isOn(32)
        val bookingEndingPushHidden = isHidden(32)
        val feedPostPushNotification = isOn(33)
        val feedPostPushHidden = isHidden(33)
        val bookingInvitationPushNotification = isOn(45)
        val bookingInvitationPushHidden = isHidden(45)

        // A missing item gives a null status, which is not ON, so false.
        private fun isOn(typeId: Int) = items[typeId]?.status == NotificationSettingItem.NotificationStatus.ON

        /** A type the server does not offer can't be changed either. */
        private fun isHidden(typeId: Int) = items[typeId]?.hidden ?: true
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the view does not implement
        // SettingsLifecycle.View.
        view = callback as SettingsLifecycle.View
    }

    override fun onViewDetached() {
        view = null
        // Disposes pending requests but keeps the container usable for the next attach.
        disposable.clear()
    }

    override fun getSettingsInfo(showRefreshing: Boolean) {
        if (showRefreshing) view?.showRefreshing(true, false)
        // zip pairs the first item of each source; if either source fails, the error path runs
        // once and no SettingsInfo is built.
        disposable.add(Flowable.zip(userRepository.getNotificationSettings(),
                userRepository.getMember(APIAuthService.getMemberId(app), false),
                BiFunction { settings: NotificationSettings, member: Member -> SettingsInfo(settings, member) })
                .subscribe({
                    // The indicator is turned off on both paths, but only when this call turned it
                    // on.
                    if (showRefreshing) view?.showRefreshing(false, false)
                    view?.triggerSettingSwitches(it)
                }, {
                    if (showRefreshing) view?.showRefreshing(false, false)
                    showError(it)
                }))
    }

    override fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus) {
        // Success is ignored; only a failure reaches the view, through showError.
        disposable.add(userRepository.updateNotificationSettings(notificationTypeId, status)
                .subscribe({ }, { showError(it) }))
    }

    /** Leaves the member's status as it is (-1) and sets both flags (1 or 0). */
    override fun updateMember(anonymousTracking: Int, listOnDirectory: Int) {
        disposable.add(userRepository.updateMember(APIAuthService.getMemberId(app), -1, anonymousTracking, listOnDirectory)
                .subscribe({ }, { showError(it) }))
    }

    /** Changes the phone number; the rest of the profile is sent back as the server has it. */
    override fun updateUserInfo(phone: String) {
        // flatMap sends the update only after the profile arrives; a failed fetch sends nothing,
        // and a failure in either step ends in showError.
        disposable.add(userRepository.getUserDetail(APIAuthService.getUserId(app))
                .flatMap { userRepository.updateUserInfo(it.name, it.surname, it.city, phone, it.company, it.title) }
                .subscribe({ }, { showError(it) }))
    }

    private fun showError(throwable: Throwable) {
        // Turns any throwable into a code, a message and a detail; shows nothing when no view is
        // attached.
        val error = ApiRequestException.genericErrorMessage(throwable)
        view?.showError(error.code, error.errorMessage, error.detail)
    }
}
