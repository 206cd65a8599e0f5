/*
 * Chat screen for one conversation. The view model is created in onCreate. Its state is restored
 * from the saved bundle, or on first launch from the intent extras written by getStartingIntent,
 * and it is saved again in onSaveInstanceState. Messages are shown in a list that stacks from the
 * bottom. showMessages replaces the whole list and addNewMessage appends one, and both redraw
 * every row. Sending hands the typed text to the view model and clears the input. The view is
 * attached on resume and detached on pause.
 */
package prilatia.net.optixapp.connect.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.connect.data.ChatMessage
import prilatia.net.optixapp.connect.data.ConnectRepository

/** The conversation with one member, or with the host. */
class ChatActivity : GenericActivity(), ChatLifecycle.View {

    @Inject
    lateinit var connectRepository: ConnectRepository

    private lateinit var viewModel: ChatActivityViewModel
    private val adapter = MessagesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run before the view model is built, because the view model takes the
        // injected connectRepository.
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_chat)
        setupDefaultToolbar("")
        viewModel = ChatActivityViewModel(PrilatiaApplication.instance(this), appComponent.venueRepository(),
                connectRepository, appComponent.userRepository())
        // After recreation the saved bundle wins. On first launch it is null, so the extras from
        // getStartingIntent are used.
        viewModel.restoreState(savedInstanceState ?: intent.extras)
        // The adapter compares each message's userId with this value to choose its side.
        adapter.myUserId = APIAuthService.getUserId(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // stackFromEnd fills the list from the bottom, so the last messages sit just above the
        // input.
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.adapter = adapter
        val messageEditText = findViewById<EditText>(R.id.messageEditText)
        // The view model supplies any starting text for the input.
        messageEditText.setText(viewModel.getPrefilledMessage())
        findViewById<Button>(R.id.sendButton).setOnClickListener {
            // The text is read before the input is cleared on the next line.
            viewModel.sendMessage(messageEditText.text.toString())
            messageEditText.setText("")
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state saved here is what restoreState receives when the activity is recreated.
        viewModel.storeState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.Chat_report_member).setOnMenuItemClickListener {
            viewModel.reportUser(this)
            true
        }
        return true
    }

    override fun showPersonName(userId: Int, name: String, image: String?, isBlocked: Boolean) {
        supportActionBar?.title = name
        // A blocked person cannot be sent messages: the send button is disabled while isBlocked is
        // true.
        findViewById<Button>(R.id.sendButton).isEnabled = !isBlocked
    }

    override fun addNewMessage(message: ChatMessage) {
        // A new list with the message on the end is assigned, so the setter runs and the list is
        // redrawn.
        adapter.messages = adapter.messages + message
    }

    override fun showMessages(messages: List<ChatMessage>) {
        adapter.messages = messages
    }

    override fun showLoading(show: Boolean) {
        findViewById<View>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showError(code: Int, message: String, detail: String) {
        // An empty message falls back to the Chat_error string.
        Toast.makeText(this, if (message.isEmpty()) getString(R.string.Chat_error) else message, Toast.LENGTH_LONG).show()
    }

    private class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var myUserId = 0
        /**
         * Every assignment redraws all rows through notifyDataSetChanged.
         */
        var messages: List<ChatMessage> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_chat_message, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val textView = holder.itemView.findViewById<TextView>(R.id.messageTextView)
            textView.text = messages[position].message
            // Own messages align to the end, all others to the start. For example, with myUserId
            // 42, a message from user 42 goes to the end side.
            textView.gravity = if (messages[position].userId == myUserId) Gravity.END else Gravity.START
        }

        override fun getItemCount() = messages.size
    }

    /**
     * Both the conversation id and the member user id extras carry userId: for example, 17 gives
     * "17" and 17.
     */
    companion object {
        /** A one-to-one conversation is named by the other member's user id. */
        @JvmStatic
        fun getStartingIntent(context: Context, userId: Int, name: String?, image: String?, contactHost: Boolean,
                              message: String?): Intent =
                Intent(context, ChatActivity::class.java)
                        .putExtra("extra:conversation_id", userId.toString())
                        .putExtra("extra:member_user_id", userId).putExtra("extra:member_name", name)
                        .putExtra("extra:member_image", image).putExtra("extra:contact_host", contactHost)
                        .putExtra("extra:message", message)
    }
}
