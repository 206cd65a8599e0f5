/*
 * Contract for the conversation list: the view model drives the loading indicator and hands the
 * view the conversations to show.
 */
package prilatia.net.optixapp.connect.chat

import prilatia.net.optixapp.utilities.Lifecycle

interface ChatConversationsLifecycle {
    interface View : Lifecycle.View {
        fun showLoading(show: Boolean)
        fun showConversations(conversations: List<Conversation>)
    }

    interface ViewModel : Lifecycle.ViewModel
}
