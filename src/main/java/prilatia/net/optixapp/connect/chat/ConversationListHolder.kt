package prilatia.net.optixapp.connect.chat

/** One server page of conversations and the sequence to ask the next page from. */
data class ConversationListHolder(
    val conversationList: List<Conversation>,
    val hasMore: Boolean,
    val conversationSequenceFrom: String
)
