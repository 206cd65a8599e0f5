package prilatia.net.optixapp.connect.data

import io.reactivex.Flowable
import prilatia.net.optixapp.connect.chat.Conversation
import prilatia.net.optixapp.connect.chat.ConversationScreenInfo
import prilatia.net.optixapp.connect.chat.ConversationSummary
import prilatia.net.optixapp.connect.directory.Member

/** Where members, conversations and messages are kept on the device. Each list emits what is stored, then completes. */
interface LocalDataStore {
    fun listMembersObservable(): Flowable<List<Member>>
    fun insertMembers(members: List<Member>): List<Member>
    fun getUnreadMessageCount(): Int
    fun insertUnreadCount(count: Int)
    fun listChatConversationsObservable(): Flowable<List<Conversation>>
    fun chatConversationObservable(conversationId: String): Flowable<List<Conversation>>
    fun listConversationSummaryObservable(): Flowable<List<ConversationSummary>>
    fun listConversationScreenInfoObservable(): Flowable<List<ConversationScreenInfo>>
    fun insertConversationScreenInfo(info: ConversationScreenInfo)
    fun insertChatConversations(conversations: List<Conversation>)
    fun updateChatConversation(conversationId: String, sequenceUpTo: String)

    /** Stores the server's messages in place of the conversation's local ones; returns all its messages. */
    fun insertChatMessages(messages: List<ChatMessage>, conversationId: String): List<ChatMessage>
    fun listChatMessagesObservable(conversationId: String): Flowable<List<ChatMessage>>
    fun insertChatMessage(message: ChatMessage): ChatMessage
    fun flush()
}
