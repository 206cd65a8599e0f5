/*
 * Lists the signed-in user's conversations. The view model is injected, attached on resume and
 * detached on pause, and it pushes lists through showConversations, which replaces the adapter's
 * data. Each row shows the formatted name, the last message and an unread badge. Tapping a row
 * opens ChatActivity for the other member, with no host contact and no starting text.
 */
package prilatia.net.optixapp.connect.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.AppUtil

/** The signed-in user's conversations; a row opens the chat. */
class ConversationsActivity : GenericActivity(), ChatConversationsLifecycle.View {

    @Inject
    lateinit var viewModel: ChatConversationsViewModel

    private val adapter = ConversationsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection fills viewModel, which onResume uses.
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_conversations)
        setupDefaultToolbar(R.string.Chat_conversations_title)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun showLoading(show: Boolean) {
        findViewById<View>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showConversations(conversations: List<Conversation>) {
        adapter.conversations = conversations
    }

    private inner class ConversationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each assignment redraws every row.
         */
        var conversations: List<Conversation> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_conversation, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val conversation = conversations[position]
            val summary = conversation.attachedSummary
            val name = AppUtil.formatUserName(conversation.name, conversation.surname)
            holder.itemView.findViewById<TextView>(R.id.nameTextView).text = name
            // With no summary the text is set to null, and the row shows no last message.
            holder.itemView.findViewById<TextView>(R.id.lastMessageTextView).text = summary?.lastMessage
            // The badge shows only a positive count: 3 shows "3", while 0 or a missing summary
            // shows "".
            holder.itemView.findViewById<TextView>(R.id.unreadTextView).text =
                    if (summary != null && summary.unreadMessageCount > 0) summary.unreadMessageCount.toString() else ""
            holder.itemView.setOnClickListener {
                // The summary's user id is used first; otherwise the conversation id is parsed as
                // an Int, so "17" opens the chat with user 17. A non-numeric id makes toInt throw.
                startActivity(ChatActivity.getStartingIntent(this@ConversationsActivity,
                        summary?.userId ?: conversation.conversationId.toInt(), name, summary?.userImage, false, null))
            }
        }

        override fun getItemCount() = conversations.size
    }
}
