/*
 * Backs a messaging screen: at construction it subscribes to repository streams for friends,
 * conversations, messages, errors and pending request counts, and copies each emission into a
 * LiveData the UI observes. Public methods start repository requests whose subscriptions go into
 * one CompositeDisposable, which onCleared disposes. The conversationId field ties several methods
 * together: loadConversation, sendMessage and openConversation all read it, and new-message
 * notifications reload messages only when they match it. Callers should set it before using those
 * methods, because its default of 0 is treated as "no conversation".
 */
package uk.co.valroro.domain.messages

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.AccountNotificationsRepository
import app.account.AccountRepository
import conversation.ConversationRepository
import events.Event
import events.postEvent
import messaging.MessageInputListener
import messaging.MessageInputViewModel
import friendrequests.EventTracker
import resource.Resource
import either.getOrThrow
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.Path
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationListItem
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationMessage
import retrofit2.http.DELETE

class ViewModelMessages(
        private val conversationRepository: ConversationRepository,
        private val requestsRepository: EventTracker,
        private val accountRepository: AccountRepository,
        private val accountNotificationRepository: AccountNotificationsRepository,
        private val retrofit: Retrofit,
        private val deepLinkArgumentsFactory: DeepLinkArgumentsFactory,
) : ViewModel(), MessageInputListener {
    /**
     * 0 means no conversation is open: openConversation returns early on it, and loadConversation
     * or sendMessage would send "0" as the id.
     */
    var conversationId: Long = 0
    /**
     * Every subscription in this class is added here so that onCleared can cancel all of them
     * together.
     */
    private val disposables = CompositeDisposable()
    val friends = MutableLiveData<Resource<Friend>>()
    val acceptResult = MutableLiveData<Event<Long>>()
    val acceptError = MutableLiveData<BasicError>()
    val ignoreResult = MutableLiveData<Event<Long>>()
    val ignoreError = MutableLiveData<BasicError>()
    val conversationListItems = MutableLiveData<Resource<ConversationListItem>>()
    val conversationsError = MutableLiveData<BasicError>()
    val messages = MutableLiveData<Resource<ConversationMessage>>()
    val conversationWithRequestId = MutableLiveData<Event<Pair<Conversation, String>>>()
    val conversation = MutableLiveData<Conversation>()
    private val sentMessage = MutableLiveData<ConversationMessage>()
    val sendError = MutableLiveData<BasicError>()
    private val pendingRequestCount = MutableLiveData<Int>()
    private val messageIdResult = MutableLiveData<Event<String>>()
    /**
     * The function reference binds to whichever sendMessage overload fits MessageInputViewModel's
     * constructor parameter; both overloads end in sendMessage(content).
     */
    val messageInputWidget = MessageInputViewModel(this::sendMessage)

    private val exitResult = MutableLiveData<Event<Result<Unit>>>()
    /**
     * Read-only view of exitResult, so only this class can post exit results.
     */
    val exitResultLive: LiveData<Event<Result<Unit>>> = exitResult

    init {
        // These subscriptions set value directly with no observeOn, so they depend on the
        // repository emitting on the main thread. After onError a stream is finished, and its
        // LiveData gets no further updates for the life of this ViewModel.
        conversationRepository.observeFriends().subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { friends.value = it },
        ).addTo(disposables)
        conversationRepository.observeConversationList().subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { conversationListItems.value = it },
        ).addTo(disposables)
        conversationRepository.observeErrors().subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { conversationsError.value = it },
        ).addTo(disposables)
        conversationRepository.observeMessages().subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { messages.value = it },
        ).addTo(disposables)
        requestsRepository.observePendingRequestCount().subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { pendingRequestCount.value = it },
        ).addTo(disposables)
        // A new message reloads the conversations, and the messages too when it belongs to the open conversation
        accountNotificationRepository.observeNewMessages().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = { it.printStackTrace() },
                onNext = {
                    conversationRepository.getConversations().addTo(disposables)
                    if (conversationId == it.conversationId.toLong()) {
                        // Example: with conversationId 42, a notification whose conversationId is
                        // "42" reloads the messages. A non-numeric id makes toLong throw inside
                        // onNext, and that ends this subscription through onError.
                        conversationRepository.getMessages(it.conversationId).addTo(disposables)
                    }
                },
        ).addTo(disposables)
    }

    // friend requests
    fun acceptFriendRequest(userId: String) {
        // getOrThrow turns a failed result into an exception, so it reaches onError and is
        // published as acceptError. A non-numeric userId throws from toLong before any request
        // starts.
        requestsRepository.acceptRequest(userId.toLong()).map { it.getOrThrow() }.subscribeBy(
                onError = { acceptError.value = BasicError(it) },
                onNext = { acceptResult.value = Event(it) },
        ).addTo(disposables)
    }

    fun ignoreFriendRequest(userId: String) {
        // Same flow as acceptFriendRequest, but it publishes to ignoreResult or ignoreError.
        requestsRepository.ignoreRequest(userId.toLong()).map { it.getOrThrow() }.subscribeBy(
                onError = { ignoreError.value = BasicError(it) },
                onNext = { ignoreResult.value = Event(it) },
        ).addTo(disposables)
    }

    // conversations
    fun loadConversationJny() {
        // Loads the next page of conversations, unlike loadConversations, which fetches the list
        // again.
        conversationRepository.loadMoreConversations().addTo(disposables)
    }

    fun loadFriends() {
        conversationRepository.getFriends("1", "").addTo(disposables)
    }

    fun loadConversations() {
        conversationRepository.getConversations().addTo(disposables)
    }

    fun loadMessages(conversationId: String) {
        conversationRepository.getMessages(conversationId).addTo(disposables)
    }

    fun canLoadMoreMessages(): Boolean {
        return conversationRepository.canLoadMoreMessages()
    }

    fun loadConversationIds() {
        conversationRepository.loadConversationIds().addTo(disposables)
    }

    /**
     * Each loaded conversation is paired with the caller's requestId, so an observer can tell
     * which request it answers. Failures are only printed, and no LiveData changes.
     */
    fun loadConversationsById(ids: List<Long>, requestId: String) {
        conversationRepository.getConversationByIds(ids).map { it.getOrThrow() }.subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { conversationWithRequestId.value = Event(Pair(it, requestId)) },
        ).addTo(disposables)
    }

    fun loadConversation() {
        // Uses the conversationId field, not a parameter, so it must be set first.
        conversationRepository.getConversation(conversationId.toString()).map { it.getOrThrow() }.subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { conversation.value = it },
        ).addTo(disposables)
    }

    fun deleteConversation(item: ConversationListItem) {
        conversationRepository.deleteConversation(item)
    }

    fun sendMessage(content: String) {
        // clearInput runs on both success and failure so the input widget never stays in its
        // sending state.
        conversationRepository.createMessage(conversationId.toString(), content).map { it.getOrThrow() }.subscribeBy(
                onError = {
                    messageInputWidget.clearInput()
                    sendError.value = BasicError(it)
                },
                onNext = {
                    messageInputWidget.clearInput()
                    sentMessage.value = it
                },
        ).addTo(disposables)
    }

    /**
     * The parameter shadows the conversationId field, so this can leave any conversation, not only
     * the open one. A new Retrofit service is created on every call.
     */
    fun exitConversation2(conversationId: Long) {
        // There is no observeOn, so the callbacks below run on an io thread rather than the main
        // thread. The result therefore goes through postEvent rather than a direct value
        // assignment.
        val request = retrofit.create(ConversationsApi::class.java)
            .exitConversation(conversationId)
            .subscribeOn(Schedulers.io())
        // A Completable has no value, so success is signalled by onComplete. A failure is logged
        // and posted as Result.failure carrying the exception.
        request.subscribeBy(
            onError = { Log.e("ViewModelMessages", "Failed to exit messages", it); exitResult.postEvent(Result.failure(it)) },
            onComplete = { exitResult.postEvent(Result.success(Unit)) },
        ).addTo(disposables)
    }

    fun markMessageRead(message: ConversationMessage?) {
        // Returns without a request when either the message or its id is null.
        val messageId = message?.id ?: return
        // On success the message id is published once through an Event, so it is not handled again
        // when the LiveData is re-observed.
        conversationRepository.markRead(messageId).map { it.getOrThrow() }.subscribeBy(
                onError = { Log.e("ViewModelMessages", "Failed to mark message $messageId read", it) },
                onNext = { messageIdResult.value = Event(messageId) },
        ).addTo(disposables)
    }

    override fun sendMessage(messageInputWidgetVM: MessageInputViewModel, content: String) {
        // The widget argument is ignored, so a send from any MessageInputViewModel goes to the
        // current conversationId.
        sendMessage(content)
    }

    fun openConversation() {
        if (conversationId == 0L) return
        // Example: conversationId 42 sets the active deep link to one built from "" and
        // "/messages/42".
        accountNotificationRepository.activeDeepLink().update(deepLinkArgumentsFactory.create("", "/messages/$conversationId"))
    }

    fun isCurrentUser(id: String): Boolean {
        // With no current account this compares against "", so only an id of "" would match.
        val accountId: String = accountRepository.getCurrentAccount()?.id ?: ""
        return accountId == id
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels every subscription still in progress, including ones started by methods after
        // construction.
        disposables.dispose()
    }

    interface ConversationsApi {
        /**
         * The leading slash makes Retrofit resolve this path from the host root of the base URL,
         * and the conversationId argument is substituted into the path.
         */
        @DELETE("/api/v1/conversations/{conversationId}/membership")
        fun exitConversation(@Path("conversationId") conversationId: Long): Completable
    }

    companion object
}
