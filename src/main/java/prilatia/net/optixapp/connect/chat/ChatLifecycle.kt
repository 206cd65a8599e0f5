/*
 * Contract between the chat screen and its view model. The view model keeps its state in bundles,
 * loads and sends messages and reports the member. The view shows the person's name and blocked
 * state, the full message list or one new message, loading and errors.
 */
package prilatia.net.optixapp.connect.chat

import android.app.Activity
import android.os.Bundle
import prilatia.net.optixapp.connect.data.ChatMessage
import prilatia.net.optixapp.utilities.Lifecycle

interface ChatLifecycle {
    interface View : Lifecycle.View {
        fun showPersonName(userId: Int, name: String, image: String?, isBlocked: Boolean)
        fun addNewMessage(message: ChatMessage)
        fun showMessages(messages: List<ChatMessage>)
        fun showLoading(show: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun restoreState(savedState: Bundle?)
        fun storeState(outState: Bundle)
        fun getUserId(): Int
        fun updateName()
        fun getPrefilledMessage(): String?
        fun sendMessage(message: String)
        fun loadMessages()
        fun reportUser(context: Activity)
    }
}
