/*
 * Drives the chat conversation list screen. When a view attaches, it shows cached conversations
 * from the repository, pages through the server list, shows the local data again, and starts a
 * ten-second timer that repeats the whole load. A chat-message event on the RxBus also restarts
 * the load. Every subscription lives in one CompositeDisposable that is recreated on each attach.
 * On detach, stopRefreshing disposes it when it holds any subscription and clears refreshStarted,
 * so a later attach can start a new timer. conversationSequence carries the paging position from
 * the local read through each server request.
 */
package prilatia.net.optixapp.connect.chat

import android.util.Log
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import prilatia.net.optixapp.connect.data.ConnectRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class ChatConversationsViewModel @Inject constructor(private val connectRepository: ConnectRepository) : ChatConversationsLifecycle.ViewModel {
    /**
     * Guards startRefreshing so only one repeating timer is added to the composite; it is reset
     * only by stopRefreshing.
     */
    var refreshStarted = false
    private var view: ChatConversationsLifecycle.View? = null
    /**
     * Replaced on every attach because a disposed CompositeDisposable immediately disposes
     * anything added to it afterwards.
     */
    private var subscription = CompositeDisposable()
    /**
     * Paging position sent with each server request: seeded from the first local screen info row,
     * then replaced by conversationSequenceFrom while the server reports more pages.
     */
    var conversationSequence: String? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view is not a
        // ChatConversationsLifecycle.View.
        this.view = callback as ChatConversationsLifecycle.View
        this.subscription = CompositeDisposable()
        loadConversations()
        subscribeOnDataChanges()
    }

    override fun onViewDetached() {
        stopRefreshing()
        this.view = null
    }

    private fun loadConversations() {
        loadLocalConversations(false)
    }

    private fun loadLocalConversations(afterServerLoad: Boolean) {
        // Pairs one emission from each local source; the sequence is taken only when both lists
        // have rows, so an empty cache keeps the previous value.
        Flowable.zip(connectRepository.getLocalConversationScreenInfoList(),
                connectRepository.getLocalConversationList(),
                BiFunction<List<ConversationScreenInfo>, List<Conversation>, List<Conversation>>
                { localScreenInfoList, localConversationList ->
                    if (localScreenInfoList.isNotEmpty() && localConversationList.isNotEmpty()) {
                        conversationSequence = localScreenInfoList[0].conversationSequence
                    }
                    localConversationList
                }
        ).withDefaultThreading().subscribeWhileRunning({
            // On the first pass each local result starts a server sync seeded with it; the pass
            // run after the sync skips this, which stops the load from looping.
            if (!afterServerLoad) loadServerConversations(it)
            // Before the server sync, only non-empty local data is shown
            if (afterServerLoad || !it.isEmpty()) {
                // The loading indicator is hidden only after the server sync or on error.
                if (afterServerLoad) view?.showLoading(false)
                view?.showConversations(it)
            }
        }, {
            view?.showLoading(false)
            Log.i("connectError", "error: $it")
        })
    }

    private fun loadServerConversations(localConversations: List<Conversation>) {
        // Example: with hasMore true, the next request goes out with conversationSequenceFrom and
        // the conversations just returned; with hasMore false the local lists are read again with
        // afterServerLoad true.
        connectRepository.getServerConversationList(localConversations, conversationSequence).withDefaultThreading().subscribeWhileRunning({
            // Keep paging while the server reports more conversations
            if (it.hasMore) {
                conversationSequence = it.conversationSequenceFrom
                loadServerConversations(it.conversationList)
            } else {
                loadLocalConversations(true)
                // No-op after the first sync, since refreshStarted stays true until detach.
                startRefreshing()
            }
        }, {
            view?.showLoading(false)
            Log.i("connectError", "error: $it")
        })
    }

    /** Subscribes, keeping the subscription in the composite only until the flowable ends. */
    private fun <T> Flowable<T>.subscribeWhileRunning(onNext: (T) -> Unit, onError: (Throwable) -> Unit) {
        var disposable: Disposable? = null
        // doFinally captures the variable, so it sees the disposable assigned once subscribe
        // returns; delete drops it from the composite without disposing, so finished loads do not
        // pile up.
        disposable = doFinally { disposable?.let { subscription.delete(it) } }.subscribe({ onNext(it) }, { onError(it) })
        disposable?.let { subscription.add(it) }
    }

    private fun startRefreshing() {
        if (!refreshStarted) {
            // After each delayed item, repeat resubscribes, so loadConversations runs about every
            // ten seconds until the composite is disposed.
            subscription.add(Observable.just(Any())
                    .delay(REFRESH_INTERVAL_IN_SECONDS.toLong(), TimeUnit.SECONDS)
                    .repeat()
                    .subscribe {
                        loadConversations()
                    }
            )
        }
        refreshStarted = true
    }

    private fun stopRefreshing() {
        if (subscription.size() > 0 && !subscription.isDisposed) {
            subscription.dispose()
            refreshStarted = false
        }
    }

    private fun subscribeOnDataChanges() {
        subscription.add(RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Other event types on the bus are ignored.
                    if (it is Events.ChatMessage) {
                        loadConversations()
                    }
                }
        )
    }

    companion object {
        private val REFRESH_INTERVAL_IN_SECONDS = 10
    }
}
