package prilatia.net.optixapp.connect.data

/** The stored messages of a conversation after a server page, and whether the server holds more. */
data class ChatMessageListHolder(val chatMessageList: List<ChatMessage>, val hasMore: Boolean)
