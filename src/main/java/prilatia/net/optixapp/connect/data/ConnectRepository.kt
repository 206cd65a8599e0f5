/*
 * Gives the Connect screens their member directory, chat conversations, chat messages and location
 * groups, drawing on a REST data store, a local store, an in-memory cache and Apollo GraphQL
 * clients. Server reads write their results into the local store before passing them on, and the
 * local Flowables read that same store, so UI streams fed by local data pick up the changes. Every
 * GraphQL call goes through the same steps: take the first response error or missing data as a
 * failure, then map failures into ApiRequestException or a generic GraphQL error. Conversation and
 * message fetches are incremental: the sequence value returned by one call is the "from" value for
 * the next.
 */
package prilatia.net.optixapp.connect.data

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.rx2.Rx2Apollo
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import prilatia.net.optixapp.GetConversationQuery
import prilatia.net.optixapp.GetConversationsQuery
import prilatia.net.optixapp.MessageCreateMutation
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.connect.chat.Conversation
import prilatia.net.optixapp.connect.chat.ConversationListHolder
import prilatia.net.optixapp.connect.chat.ConversationScreenInfo
import prilatia.net.optixapp.connect.chat.ConversationSummary
import prilatia.net.optixapp.connect.directory.Member
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.injector.ApolloClientNoDebugWrapper
import prilatia.net.optixapp.type.MessageTargetInput
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.GraphqlException
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

class ConnectRepository
/**
 * Two Apollo clients are injected: the queries below use the wrapped no-debug client, and only the
 * message-creation mutation uses the plain apollo client.
 */
@Inject constructor(
    private val app: PrilatiaApplication,
    private val apiService: RemoteDataStore,
    private val storage: LocalDataStore,
    private val memoryCache: ConnectMemoryCache,
    private val venueManager: VenueManager,
    val apollo: ApolloClient,
    val apolloClientNoDebug: ApolloClientNoDebugWrapper
) {

    // Counts the members held in the local store, not on the server, and emits again whenever that
    // stored list emits.
    val directoryMembersCount: Flowable<Int>
        get() = storage.listMembersObservable().map { obj: List<Member> -> obj.size }
    // Synchronous read of the value that the conversation queries below save with
    // insertUnreadCount, so it is only as fresh as the last successful conversation fetch.
    val unreadMessagesCount: Int
        get() = storage.getUnreadMessageCount()

    /**
     * Get temporary access token
     *
     * @return JWT
     */
    private val token: String
        get() = APIAuthService.getAccessToken(app)

    /**
     * Get authenticated venue user
     *
     * @return authenticated user
     */
    private fun getAuthUser(): User? {
        return APIAuthService.getAuthenticatedUser(app)
    }

    /**
     * Get list of Members
     *
     * @param invalidate - whether to skip the disk cache
     * @param saveCache  - whether to save result to disk
     * @return rxJava flowable
     */
    fun listMembers(
        invalidate: Boolean = false,
        saveCache: Boolean = true,
        locationIds: List<Int> = ArrayList(),
        skills: List<String> = ArrayList()
    ): Flowable<List<Member>> {
        // Falls back to -1 when no venue is loaded, and that -1 is passed to the members request
        // as it is.
        val venueId = if (APIVenueService.venue != null) APIVenueService.venue!!.venueId else -1
        val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(app)
        // Likewise -1 when no venue location is selected.
        val locationId =
            selectedVenueLocation?.locationId
                ?: -1

        // Empty stored lists are dropped, so a subscriber never sees an empty directory before the
        // network list arrives.
        val cachedObservable = storage.listMembersObservable()
            .filter { objects: List<Member> -> objects.isNotEmpty() }
        // The result is moved to the computation scheduler before the map, so the optional disk
        // write in insertMembersToLocalStorage runs off the main thread.
        var observable = apiService.listMembers(
            token,
            venueId,
            locationId,
            locationIds,
            skills
        )
            .observeOn(Schedulers.computation())
            .map(insertMembersToLocalStorage(saveCache))
        // With invalidate false, a non-empty stored list can be shown before the fresh one;
        // mergeDelayError holds back an error from either source until the other terminates, so a
        // network failure does not cut off the cached emission.
        if (!invalidate) {
            observable = Flowable.mergeDelayError(cachedObservable, observable)
        }

        // The second argument delays errors, so items already queued reach the main thread before
        // any error does.
        return observable
            .observeOn(AndroidSchedulers.mainThread(), true)
    }

    /**
     * Get list of local chat conversations
     *
     * @return rxJava flowable
     */
    fun getLocalConversationList(): Flowable<List<Conversation>> {
        return storage.listChatConversationsObservable()
    }

    // Still returns a list stream, even though it looks up a single conversation id.
    fun getLocalConversation(conversationId: String): Flowable<List<Conversation>> {
        return storage.chatConversationObservable(conversationId)
    }

    fun getLocalConversationSummaryList(): Flowable<List<ConversationSummary>> {
        return storage.listConversationSummaryObservable()
    }

    fun getLocalConversationScreenInfoList(): Flowable<List<ConversationScreenInfo>> {
        return storage.listConversationScreenInfoObservable()
    }

    // Fetches up to 5000 conversations, saves them and the screen counters locally, and returns
    // them with has_more and the sequence the next call should pass as conversationSequenceFrom.
    fun getServerConversationList(
        localConversations: List<Conversation>,
        conversationSequenceFrom: String?
    ): Flowable<ConversationListHolder> {
        val venueId = venueManager.venueId.toString()
        val queryBuilder =
            GetConversationsQuery.builder()

        // The organization filter is set only outside container mode, and in container mode the
        // query has no organization id at all.
        if (!venueManager.isOptixContainer) {
            queryBuilder.organization_id(venueId)
        }
        // A null or empty sequence asks for the full list, and a non-empty one asks only for
        // changes after that sequence.
        if (conversationSequenceFrom != null && conversationSequenceFrom.isNotEmpty()) {
            queryBuilder.conversation_sequence_from(conversationSequenceFrom)
        }
        queryBuilder.limit(5000)

        return Single
            .fromObservable(
                Rx2Apollo.from(apolloClientNoDebug.apolloClient.query(queryBuilder.build()))
                    .map { response: Response<GetConversationsQuery.Data> ->
                        if (response.errors != null && response.errors!!.size > 0) {
                            throw GraphqlException.parseError(
                                app,
                                response.errors!![0]
                            )
                        } else {
                            // A missing data or conversations block is thrown as
                            // IllegalStateException, which onErrorResumeNext below turns into the
                            // generic GraphQL error.
                            if (response.data == null) {
                                throw IllegalStateException("conversations error")
                            }
                            val conversations = response.data!!.conversations()
                                ?: throw IllegalStateException("conversations error")
                            val conversationScreenInfo =
                                ConversationScreenInfo(
                                    conversations.conversation_sequence_up_to(),
                                    conversations.unread_conversations(),
                                    conversations.unread_messages(),
                                    conversations.total()
                                )
                            val conversationListAdapter =
                                ArrayList<Conversation>()

                            // These writes run inside map, so they happen each time the stream is
                            // subscribed and before the conversation list is built.
                            storage.insertUnreadCount(conversationScreenInfo.unreadMessages)
                            storage.insertConversationScreenInfo(conversationScreenInfo)

                            for (conversation in conversations.data()) {
                                val conversationFragment =
                                    conversation.fragments().conversationFragment()
                                val user = conversationFragment.user()
                                var localSequenceId = ""

                                // This keeps the local message sequence for each conversation,
                                // because the server list does not carry it and the message fetch
                                // needs it to resume. If local conversations A:"42" and B:"" come
                                // in, A's rebuilt entry gets "42" and B's gets "". When ids
                                // repeat, the last non-empty match wins.
                                for (localConversation in localConversations) {
                                    if (localConversation.conversationId == conversationFragment.conversation_id()
                                        && localConversation.sequenceId.isNotEmpty()
                                    ) {
                                        localSequenceId = localConversation.sequenceId
                                    }
                                }

                                // Null id, name and surname become empty strings, so the stored
                                // conversation never holds nulls for them.
                                val mChatConversation =
                                    Conversation(
                                        if (conversationFragment.conversation_id() != null) conversationFragment.conversation_id() else "",
                                        if (user.name() != null) user.name() else "",
                                        if (user.surname() != null) user.surname() else "",
                                        localSequenceId
                                    )
                                // user_id goes through AppUtil.parseStringToInt, the large image
                                // URL defaults to "", and a missing last-message timestamp becomes
                                // -1.
                                val mChatConversationSummary = ConversationSummary(
                                    if (conversationFragment.conversation_id() != null) conversationFragment.conversation_id() else "",
                                    AppUtil.parseStringToInt(user.user_id()),
                                    if (user.name() != null) user.name() else "",
                                    if (user.surname() != null) user.surname() else "",
                                    user.image()?.large() ?: "",
                                    conversationFragment.unread_messages(),
                                    if (conversationFragment.last_message_timestamp() != null) conversationFragment.last_message_timestamp()!! else -1,
                                    if (conversationFragment.last_message() != null) conversationFragment.last_message() else ""
                                )

                                mChatConversation.attachSummary(mChatConversationSummary)
                                conversationListAdapter.add(mChatConversation)
                            }

                            val conversationListToList = conversationListAdapter.toList()

                            // The whole list built from the response is saved before the holder is
                            // returned, so local conversation streams emit the server state.
                            storage.insertChatConversations(conversationListToList)
                            return@map ConversationListHolder(
                                conversationListToList,
                                conversations.has_more(),
                                conversationScreenInfo.conversationSequence
                            )
                        }
                    }
            )
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(throwable))
                }
            }
            .toFlowable()
    }

    // Runs the same conversations query as getServerConversationList but with no limit, builds no
    // list and saves nothing except the unread count; the screen info is returned but not stored.
    private fun getServerConversationScreenInfo(conversationSequenceFrom: String?):
            Flowable<ConversationScreenInfo> {
        val venueId = venueManager.venueId.toString()
        val queryBuilder =
            GetConversationsQuery.builder()
        if (!venueManager.isOptixContainer) {
            queryBuilder.organization_id(venueId)
        }
        if (conversationSequenceFrom != null && conversationSequenceFrom.isNotEmpty()) {
            queryBuilder.conversation_sequence_from(conversationSequenceFrom)
        }
        return Single
            .fromObservable(
                Rx2Apollo.from(apolloClientNoDebug.apolloClient.query(queryBuilder.build()))
                    .map { response: Response<GetConversationsQuery.Data> ->
                        if (response.errors != null && response.errors!!.size > 0) {
                            throw GraphqlException.parseError(
                                app,
                                response.errors!![0]
                            )
                        } else {
                            if (response.data == null) {
                                throw IllegalStateException("conversations error")
                            }
                            val conversations = response.data!!.conversations()
                                ?: throw IllegalStateException("conversations error")
                            val conversationScreenInfo =
                                ConversationScreenInfo(
                                    conversations.conversation_sequence_up_to(), conversations.unread_conversations(), conversations.unread_messages(),
                                    conversations.total()
                                )

                            storage.insertUnreadCount(conversationScreenInfo.unreadMessages)
                            conversationScreenInfo
                        }
                    }
            )
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(throwable))
                }
            }
            .toFlowable()
    }

    // Fetches the messages of one conversation from the given sequence, or from the start when
    // sequenceId is empty, at most 1000 per call. mark_as_read is true, so the fetch also marks
    // them read on the server.
    fun listServerChatMessages(conversationId: String, sequenceId: String): Flowable<ChatMessageListHolder> {
        val venueId = venueManager.venueId.toString()
        val queryBuilder =
            GetConversationQuery.builder()
                .conversation_id(conversationId)
                .mark_as_read(true)
        if (!venueManager.isOptixContainer) {
            queryBuilder.organization_id(venueId)
        }

        if (sequenceId.isNotEmpty()) {
            queryBuilder.message_sequence_from(sequenceId)
        }

        queryBuilder.limit(1000)

        return Single
            .fromObservable(
                Rx2Apollo.from(apolloClientNoDebug.apolloClient.query(queryBuilder.build()))
                    .map { response: Response<GetConversationQuery.Data?> ->
                        if (response.errors != null && response.errors!!.size > 0) {
                            throw GraphqlException.parseError(
                                app,
                                response.errors!![0]
                            )
                        } else {
                            if (response.data == null) {
                                throw java.lang.IllegalStateException("conversations error")
                            }
                            val conversation = response.data!!.conversation()
                                ?: throw java.lang.IllegalStateException("conversations error")
                            val chatMessages = ArrayList<ChatMessage>()
                            // The conversation's stored sequence is moved to
                            // message_sequence_up_to before the messages are saved, so the next
                            // call can continue from there.
                            storage.updateChatConversation(
                                conversationId,
                                conversation.message_sequence_up_to()
                            )

                            for (item in conversation.messages()) {
                                val message = item.fragments().conversationMessageFragment()
                                // Each message is stamped with the local time in whole seconds, as
                                // currentTimeMillis/1000 cast to Int; 5_250 ms becomes 5.
                                chatMessages.add(
                                    ChatMessage(
                                        message.message_id(),
                                        conversationId,
                                        AppUtil.parseStringToInt(message.user_id()),
                                        message.message(),
                                        0,
                                        1,
                                        message.timestamp(),
                                        (System.currentTimeMillis() /1000).toInt()
                                    )
                                )
                            }

                            // The holder carries whatever insertChatMessages returns for this
                            // conversation, not the parsed list directly.
                            return@map ChatMessageListHolder(
                                storage.insertChatMessages(chatMessages, conversationId),
                                conversation.has_more()
                            )
                        }
                    }
            )
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(throwable))
                }
            }
            .toFlowable()
    }

    fun listLocalChatMessages(conversationId: String): Flowable<List<ChatMessage>> {
        return storage.listChatMessagesObservable(conversationId)
    }

    fun sendChatMessageNetwork(
        conversationId: String,
        userId: Int,
        toUserId: Int,
        message: String
    ): Flowable<ChatMessage> {
        // The outgoing message is built and saved locally as soon as this method is called, before
        // any subscription, so it shows in the local stream before the server confirms it.
        val localMessage = ChatMessage.createLocalMessage(conversationId, userId, message)
        val venueId = venueManager.venueId
        val ids = ArrayList<String>()
        // The target holds exactly one recipient, toUserId turned into a string.
        ids.add(toUserId.toString())
        val target = MessageTargetInput.builder().user_id(ids).build()
        // Unlike the queries, the organization id is always set here, whatever the container mode.
        val builder = MessageCreateMutation.builder()
            .message(message)
            .organization_id(venueId.toString())
            .target(target)

        val insertedChatMessage: ChatMessage = storage.insertChatMessage(localMessage)

        return Single
            .fromObservable(
                Rx2Apollo.from(apollo.mutate(builder.build()))
                    .map { messageCreateMutationResponse: Response<MessageCreateMutation.Data?> ->
                        if (messageCreateMutationResponse.errors != null && messageCreateMutationResponse.errors!!.size > 0) {
                            throw GraphqlException.parseError(
                                app,
                                messageCreateMutationResponse.errors!![0]
                            )
                        } else {
                            insertedChatMessage
                        }
                    }
            )
            .onErrorResumeNext { throwable: Throwable ->
                if (throwable is ApiRequestException) {
                    Single.error(throwable)
                } else {
                    Single.error(GraphqlException.genericErrorMessage(throwable))
                }
            }
            .toFlowable()
    }

    // Takes the first stored screen info, or null when the list is empty, and uses its sequence to
    // ask the server for the current unread message count. Every emission of the stored list
    // starts a new server query through flatMap.
    fun refreshUnreadMessageCount(): Flowable<Int> {
        return getLocalConversationScreenInfoList()
            .map { Optional.of(if (it.isNotEmpty()) it.get(0) else null) }
            .flatMap { conversationInfo ->
                getServerConversationScreenInfo(conversationInfo.get()?.conversationSequence)
            }
            .map { it.unreadMessages }
    }

    private fun chatConversationsLocalObservable(): Flowable<List<Conversation>> {
        return storage.listChatConversationsObservable().filter { objects -> objects.isNotEmpty() }
    }

    /**
     * Get list of Groups
     *
     * @return rxJava flowable
     */
    fun getConnectContent(locationId: Int): Flowable<List<Group>> {
        // Every list of groups from the network is also stored in the memory cache under its
        // locationId, so getCachedConnectContent can serve it later without a request.
        return apiService.getConnectGroups(token, locationId)
            .toFlowable()
            .doOnNext { groups -> memoryCache.insertConnectGroups(locationId, groups) }
    }

    // Reads the memory cache only and never goes to the network.
    fun getCachedConnectContent(locationId: Int): Flowable<List<Group>> {
        return memoryCache.getConnectGroups(locationId).toFlowable()
    }

    /**
     * Wrap observable items to save cache
     *
     * @param saveCache - whether to save items to local storage
     * @return stream of saved members
     */
    private fun insertMembersToLocalStorage(saveCache: Boolean): Function<List<Member>, List<Member>> {
        // With saveCache true the stream carries what storage.insertMembers returns; otherwise the
        // server list passes through unchanged and nothing is written.
        return Function {
            if (saveCache) storage.insertMembers(it) else it
        }
    }

    private fun insertChatMessageToLocalStorage(): Function<ChatMessage, ChatMessage> {
        return Function { storage.insertChatMessage(it) }
    }

    // Public, synchronous save of one message; the stored result that insertChatMessage returns is
    // discarded.
    fun insertChatMessageToLocalStorage(chatMessage: ChatMessage) {
        storage.insertChatMessage(chatMessage)
    }

    private fun notifyDataChanged(payload: Any) {
        RxBus.instance().send(payload)
    }

    // Calls flush on the local store, which the local Flowables and member counts above all read
    // from.
    fun invalidateLocalStorage() {
        storage.flush()
    }

}
