/*
 * Drives a one-to-one chat screen. restoreState fills the person and conversation fields from a
 * Bundle, and onViewAttached then resolves the person's name and image and starts loading.
 * loadMessages shows locally stored messages and then calls refreshChatConversations, which pulls
 * server messages page by page and finally calls startRefreshing to arm a timer that calls
 * loadMessages again every few seconds. Successful sends, RxBus chat events and that timer all
 * lead back into loadMessages. Every subscription goes into one CompositeDisposable, which
 * onViewDetached disposes and the next attach replaces; contact-host mode puts a greeting message
 * at the top of each list shown.
 */
package prilatia.net.optixapp.connect.chat

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.connect.data.ChatMessage
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.user.BlockedUsers
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class ChatActivityViewModel(private val app: PrilatiaApplication,
                            private val venueRepository: VenueRepository,
                            private val connectRepository: ConnectRepository,
                            private val userRepository: UserRepository)
    : ChatLifecycle.ViewModel {

    companion object {
        /**
         * Delay in seconds between timer ticks in startRefreshing; each tick calls loadMessages.
         */
        private val REFRESH_INTERVAL_IN_SECONDS: Int = 10
    }


    private var view: ChatLifecycle.View? = null
    private var conversationId: String = ""
    /**
     * Int.MIN_VALUE marks that no person is set; onViewAttached and assertConversationSet throw
     * while it holds.
     */
    private var personUserId: Int = Int.MIN_VALUE
    private var personName: String? = null
    private var personImage: String? = null
    private var prefilledMessage: String? = null
    private var contactHost: Boolean = false
    /**
     * Holds every subscription of this class. It is replaced on each attach because a disposed
     * CompositeDisposable immediately disposes anything added to it later.
     */
    private var disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Set once the periodic timer exists, so later startRefreshing calls add no second timer and
     * refresh errors after the first one are not shown.
     */
    var refreshStarted = false
    /**
     * Handles of the latest load and refresh subscriptions. CompositeDisposable.remove also
     * disposes, so a new call cancels the previous in-flight one instead of piling up.
     */
    private var loadDisposable: Disposable? = null
    private var refreshDisposable: Disposable? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view is not a ChatLifecycle.View.
        view = callback as ChatLifecycle.View
        disposable = CompositeDisposable()

        // restoreState must run before attach, or this sentinel check throws.
        if (personUserId != Int.MIN_VALUE) {
            // A network lookup is needed when either the name or the image is missing from the
            // Bundle.
            if (personName != null && personImage != null) {
                updateName()
            } else {
                getUserInfo(personUserId)
            }
        } else {
            // error no userid
            throw IllegalStateException("Cannot find userId and name from Bundle. Have you called restoreState() before attaching this view?")
        }

        // Loading also starts the server sync and, after that, the periodic refresh.
        loadMessages()
        subscribeOnDataChanges()
    }


    override fun onViewDetached() {
        // Disposes the whole composite, not only the timer, so pending sends, loads and the RxBus
        // subscription end as well.
        stopRefreshing()
        view = null
    }

    override fun restoreState(savedState: Bundle?) {
        if (savedState != null) {
            // These keys match storeState, so a stored Bundle restores the same fields.
            conversationId = savedState.getString("extra:conversation_id", "")
            personUserId = savedState.getInt("extra:member_user_id", Int.MIN_VALUE)
            personName = savedState.getString("extra:member_name")
            personImage = savedState.getString("extra:member_image")
            contactHost = savedState.getBoolean("extra:contact_host")
            prefilledMessage = savedState.getString("extra:message")
        } else {
            // A null Bundle throws IllegalArgumentException.
            throw IllegalArgumentException("You must start this activity with it's starter methods so it has ChatConversation object to start with.")
        }
    }

    override fun storeState(outState: Bundle) {
        outState.putString("extra:conversation_id", conversationId)
        outState.putInt("extra:member_user_id", personUserId)
        outState.putString("extra:member_name", personName)
        outState.putString("extra:member_image", personImage)
        outState.putBoolean("extra:contact_host", contactHost)
        outState.putString("extra:message", prefilledMessage)
    }

    override fun getUserId(): Int {
        return personUserId
    }

    private fun getUserInfo(userId: Int) {
        disposable.add(userRepository.getUserDetail(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    this.personUserId = userId
                    // Runs on the main thread because of the observeOn above, so the view update
                    // is allowed here.
                    this.personName = user.fullName
                    this.personImage = user.image
                    updateName()
                }, { error ->
                    handleErrors(error)
                }))
    }

    override fun updateName() {
        val isBlocked = BlockedUsers.isBlocked(personUserId)
        // A missing name is shown as an empty string; the image may stay null.
        view?.showPersonName(personUserId, personName ?: "", personImage, isBlocked)
    }


    override fun getPrefilledMessage(): String? {
        return prefilledMessage
    }


    override fun sendMessage(message: String) {
        if (!TextUtils.isEmpty(message)) {

            // The trim predicate strips every char up to a space, including control chars, so a
            // message such as "  \n" is not sent.
            if (TextUtils.isEmpty(message.trim { it <= ' ' })) return

            // Checks only personUserId; conversationId may still be empty.
            assertConversationSet()

            // The sender id from userRepository is resolved first, then used for the network send.
            disposable.add(userRepository.userId
                    .flatMap { senderID ->
                        connectRepository.sendChatMessageNetwork(conversationId, senderID, personUserId, message)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ success ->
                        view?.addNewMessage(success)
                        // Reloading after a send refreshes the list from the local store and
                        // starts a server sync.
                        loadMessages()
                    }, { error ->
                        handleErrors(error)
                    }))
        }
    }

    override fun loadMessages() {
        assertConversationSet()
        // Cancels any earlier load before starting this one.
        loadDisposable?.let { disposable.remove(it) }
        disposable.add(connectRepository.listLocalChatMessages(conversationId)
                .withDefaultThreading()
                .subscribe({ chatMessages ->
                    val finalList = ArrayList<ChatMessage>(chatMessages)
                    // Prepends a synthetic greeting with a null id and zero counters, attributed
                    // to personUserId and addressed to the signed-in user's first name; it is
                    // added only when that user is found.
                    if (contactHost) {
                        val authenticatedUser = APIAuthService.getAuthenticatedUser(app)
                        if (authenticatedUser != null) {
                            finalList.add(0, ChatMessage(null, conversationId, personUserId, String.format("Hi %s, how can I help you?", authenticatedUser.firstname), 0, 0, 0, 0))
                        }
                    }
                    view?.showMessages(finalList)
                    // An empty local list leaves the spinner on while the server sync runs; a
                    // prepended greeting makes the list non-empty.
                    if (finalList.isEmpty()) {
                        view?.showLoading(true)
                    }
                    // Each successful local load triggers a server sync.
                    refreshChatConversations()
                }, {
                    view?.showLoading(false)
                }).also { loadDisposable = it })
    }

    private fun refreshChatConversations() {
        refreshDisposable?.let { disposable.remove(it) }
        disposable.add(
                connectRepository.getLocalConversation(conversationId)
                        .flatMap { conversations ->
                            val sequenceId = if (conversations.isNotEmpty()) conversations[0].sequenceId else ""
                            connectRepository.listServerChatMessages(conversationId, sequenceId)
                        }
                        .withDefaultThreading()
                        .subscribe({ chatResponseHolder ->
                            if (chatResponseHolder.hasMore) {
                                view?.showLoading(true)
                                refreshChatConversations()
                            } else {

                                val finalList = ArrayList<ChatMessage>(chatResponseHolder.chatMessageList)
                                if (contactHost) {
                                    val authenticatedUser = APIAuthService.getAuthenticatedUser(app)
                                    if (authenticatedUser != null) {
                                        finalList.add(0, ChatMessage(null, conversationId, personUserId, String.format("Hi %s, how can I help you?", authenticatedUser.firstname), 0, 0, 0, 0))
                                    }
                                }
                                // The server result replaces the list on screen.
                                view?.showMessages(finalList)
                                view?.showLoading(false)
                                startRefreshing()
                            }
                        }, {
                            view?.showLoading(false)
                            // Only errors before the timer exists reach the user; later failures
                            // are retried quietly by the timer.
                            if (!refreshStarted) handleErrors(it)
                            // The timer is started even after a failure, so syncing keeps
                            // retrying.
                            startRefreshing()
                        }).also { refreshDisposable = it }
        )
    }

    private fun startRefreshing() {
        if (!refreshStarted) {
            // delay then repeat emits once every 10 seconds after each resubscription, calling
            // loadMessages until the composite is disposed.
            disposable.add(Observable.just(Any())
                    .delay(REFRESH_INTERVAL_IN_SECONDS.toLong(), TimeUnit.SECONDS)
                    .repeat()
                    .subscribe {
                        loadMessages()
                    })
        }
        // Set even when a timer already existed.
        refreshStarted = true
    }

    private fun stopRefreshing() {
        // refreshStarted is reset only when subscriptions exist and the composite is not yet
        // disposed.
        if (disposable.size() > 0 && !disposable.isDisposed) {
            disposable.dispose()
            refreshStarted = false
        }
    }

    private fun assertConversationSet() {
        if (personUserId == Int.MIN_VALUE) {
            throw IllegalStateException("UserID of opposite person not found. Cannot send message. Have you started chat with opposite person user ID?")
        }
    }

    private fun handleErrors(error: Throwable) {
        if (error is ApiRequestException) {
            view?.showError(error.code, error.errorMessage, error.detail)
        } else {
            // A failed hostname lookup maps to code -100 with empty texts; any other non-API error
            // maps to code 999.
            if (error.message != null && error.message!!.contains("No address associated with hostname")) {
                view?.showError(-100, "", "")
            } else {
                view?.showError(999, "Error sending message", "Error occurred while sending message")
            }
        }
    }


    private fun subscribeOnDataChanges() {
        // Only Events.ChatMessage events trigger a reload; other bus events are ignored.
        disposable.add(RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ `object` ->
                    when (`object`) {
                        is Events.ChatMessage -> loadMessages()
                    }
                }))
    }


    override fun reportUser(context: Activity) {
        // The selected venue location supplies the host that receives the report.
        disposable.add(venueRepository.selectedVenueLocation()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ venueLocation ->
                    val reason = "I would like to report a member:\n" +
                            " - Name: $personName\n" +
                            " - Reasons: "
                    // Opens a chat with the venue host in contact-host mode, prefilled with the
                    // report text; failures to load the venue are reported.
                    OptixNavUtils.Connect.openChat(context, venueLocation.host.userId, AppUtil.formatUserName(venueLocation.host.name, venueLocation.host.surname), venueLocation.host.roundImage, true, reason)
                }, {
                    // Failure to load the venue is shown through the same error mapping as sends.
                    handleErrors(it)
                }))
    }

}
