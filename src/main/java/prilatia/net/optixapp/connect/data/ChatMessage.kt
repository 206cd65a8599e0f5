package prilatia.net.optixapp.connect.data

/** One message of a conversation; a message not yet on the server has no messageId and is local. */
data class ChatMessage(
    val messageId: String?,
    val conversationId: String,
    val userId: Int,
    val message: String,
    val local: Int,
    val sent: Int,
    val timestamp: Int,
    val fetchedAt: Int
) {
    companion object {
        fun createLocalMessage(conversationId: String, userId: Int, message: String): ChatMessage {
            val now = (System.currentTimeMillis() / 1000).toInt()
            return ChatMessage(null, conversationId, userId, message, 1, 0, now, now)
        }
    }
}
