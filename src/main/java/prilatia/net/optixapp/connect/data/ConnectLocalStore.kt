/*
 * Keeps connect data in memory and guards every method with the instance lock. Each observable is
 * a Flowable.just of a snapshot taken when it is called, so it emits once and does not see later
 * inserts. Conversations are kept by id, and messages are kept as one list per conversation id.
 * Messages sent from here are stored with no messageId until a server page replaces them. flush
 * empties everything.
 */
package prilatia.net.optixapp.connect.data

import io.reactivex.Flowable
import prilatia.net.optixapp.connect.chat.Conversation
import prilatia.net.optixapp.connect.chat.ConversationScreenInfo
import prilatia.net.optixapp.connect.chat.ConversationSummary
import prilatia.net.optixapp.connect.directory.Member

/** The connect data kept on the device for the running app, until flush (sign-out). */
class ConnectLocalStore : LocalDataStore {
    /**
     * Replaced as a whole by insertMembers, never merged.
     */
    private var members: List<Member> = emptyList()
    private var unreadCount = 0
    private var screenInfo: ConversationScreenInfo? = null
    /**
     * Keyed by conversationId: inserting a known id replaces that entry but keeps its place in the
     * map.
     */
    private val conversations = LinkedHashMap<String, Conversation>()
    private val messages = HashMap<String, MutableList<ChatMessage>>()

    @Synchronized
    override fun listMembersObservable(): Flowable<List<Member>> = Flowable.just(members)

    @Synchronized
    override fun insertMembers(members: List<Member>): List<Member> {
        this.members = members
        return members
    }

    @Synchronized
    override fun getUnreadMessageCount() = unreadCount

    @Synchronized
    override fun insertUnreadCount(count: Int) {
        unreadCount = count
    }

    @Synchronized
    override fun listChatConversationsObservable(): Flowable<List<Conversation>> =
            Flowable.just(conversations.values.sortedByDescending { it.attachedSummary?.lastMessageTime })

    @Synchronized
    override fun chatConversationObservable(conversationId: String): Flowable<List<Conversation>> =
            Flowable.just(listOfNotNull(conversations[conversationId]))

    @Synchronized
    override fun listConversationSummaryObservable(): Flowable<List<ConversationSummary>> =
            Flowable.just(conversations.values.mapNotNull { it.attachedSummary })

    @Synchronized
    override fun listConversationScreenInfoObservable(): Flowable<List<ConversationScreenInfo>> =
            Flowable.just(listOfNotNull(screenInfo))

    @Synchronized
    override fun insertConversationScreenInfo(info: ConversationScreenInfo) {
        screenInfo = info
    }

    @Synchronized
    override fun insertChatConversations(conversations: List<Conversation>) {
        conversations.forEach { this.conversations[it.conversationId] = it }
    }

    @Synchronized
    override fun updateChatConversation(conversationId: String, sequenceUpTo: String) {
        val stored = conversations[conversationId]
        // Rebuilds the conversation with the new sequence and keeps its name, surname and summary.
        // An unknown id gets empty names and no summary.
        conversations[conversationId] = Conversation(conversationId, stored?.name ?: "", stored?.surname ?: "", sequenceUpTo)
                .apply { attachedSummary = stored?.attachedSummary }
    }

    @Synchronized
    override fun insertChatMessages(messages: List<ChatMessage>, conversationId: String): List<ChatMessage> {
        // Creates the conversation's list on first use.
        val stored = this.messages.getOrPut(conversationId) { ArrayList() }
        // The server's copies stand for the messages sent from here.
        stored.removeAll { it.messageId == null }
        // Incoming messages are skipped when their messageId is already stored. For example,
        // stored a, b and a local message, with incoming b and c, gives a, b, c.
        stored.addAll(messages.filter { message -> stored.none { it.messageId == message.messageId } })
        // Returns a copy, so callers never hold the live list.
        return ArrayList(stored)
    }

    @Synchronized
    override fun listChatMessagesObservable(conversationId: String): Flowable<List<ChatMessage>> =
            Flowable.just(ArrayList(messages[conversationId] ?: emptyList<ChatMessage>()))

    @Synchronized
    override fun insertChatMessage(message: ChatMessage): ChatMessage {
        // Appends without any check for duplicates. A local message without an id stays until the
        // next insertChatMessages call for its conversation removes it.
        messages.getOrPut(message.conversationId) { ArrayList() }.add(message)
        return message
    }

    @Synchronized
    override fun flush() {
        // Resets every field to its starting value, the same state as a new store.
        members = emptyList()
        unreadCount = 0
        screenInfo = null
        conversations.clear()
        messages.clear()
    }
}
