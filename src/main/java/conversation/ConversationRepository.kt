/*
 * Defines the conversations data and implements it over the conversation service. The
 * implementation keeps the loaded rows and the open conversation's messages in fields and re-emits
 * them as a Resource through BehaviorSubjects. Each page load first emits Loading with the current
 * items, then Success with the merged list, while failures go to the error stream as a BasicError.
 * One-shot lookups and sends return Either observables through answerOnMain instead of touching
 * the streams. createMessage also updates the open conversation's messages.
 */
package conversation

import conversationservice.ConversationService
import either.Either
import either.answerOnMain
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import resource.Resource
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationListItem
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationMessage

/**
 * The member's conversations (with the friend requests above them), the open conversation's
 * messages and the member's friends. The lists come through the observe streams; each load
 * returns its subscription, and its answer comes on the main thread.
 */
interface ConversationRepository {
    fun observeFriends(): Observable<Resource<Friend>>
    fun observeConversationList(): Observable<Resource<ConversationListItem>>
    fun observeErrors(): Observable<BasicError>
    fun observeMessages(): Observable<Resource<ConversationMessage>>

    /** Loads the list again from its first page. */
    fun getConversations(): Disposable
    /**
     * Loads the page after the last one loaded; when none is left, it does nothing.
     */
    fun loadMoreConversations(): Disposable
    fun canLoadMoreMessages(): Boolean
    fun getFriends(page: String, perPage: String): Disposable

    /** The member's friends whose names hold [query], on the friends' stream (as Refreshed: a search's results). */
    fun searchFriendsByName(query: String): Disposable

    /** The community's members whose names begin with [query], the member aside. */
    fun searchPeopleByName(query: String): Observable<Either<BasicError, List<Friend>>>

    /** Opens the conversation's messages from the newest page. */
    fun getMessages(conversationId: String): Disposable

    /** The open conversation's next (older) page of messages. */
    fun loadConversationIds(): Disposable

    /** The conversation with these other members. */
    fun getConversationByIds(ids: List<Long>): Observable<Either<BasicError, Conversation>>
    fun getConversation(id: String): Observable<Either<BasicError, Conversation>>

    /** Takes the row out of the list that is shown. */
    fun deleteConversation(item: ConversationListItem)
    fun createMessage(conversationId: String, content: String): Observable<Either<BasicError, ConversationMessage>>
    /**
     * Marks the conversation read up to the message. The chat calls it with the newest message
     * each time its messages load.
     */
    fun markRead(messageId: String): Observable<Either<BasicError, String>>
}

/**
 * State lives in plain fields. The subscribe callbacks run on the main thread, because onMain
 * observes there.
 */
class ConversationRepositoryImpl(private val conversationService: ConversationService) : ConversationRepository {
    private val friends = BehaviorSubject.create<Resource<Friend>>()
    private val conversationList = BehaviorSubject.create<Resource<ConversationListItem>>()
    private val errors = PublishSubject.create<BasicError>()
    private val messages = BehaviorSubject.create<Resource<ConversationMessage>>()
    /**
     * The rows so far: friend requests and conversations from page 1, then each later page's
     * conversations appended.
     */
    private var items: List<ConversationListItem> = emptyList()
    /**
     * The next page number from the last answer; null when the last page is reached.
     */
    private var nextPage: Int? = null
    private var openConversationId: String? = null
    /**
     * Newest first: a sent message is put in front.
     */
    private var messageItems: List<ConversationMessage> = emptyList()
    private var nextMessagesPage: Int? = null

    override fun observeFriends(): Observable<Resource<Friend>> = friends
    override fun observeConversationList(): Observable<Resource<ConversationListItem>> = conversationList
    override fun observeErrors(): Observable<BasicError> = errors
    override fun observeMessages(): Observable<Resource<ConversationMessage>> = messages

    override fun getConversations() = loadConversations(1)

    /**
     * With no next page, an already disposed Disposable is returned and nothing is emitted.
     */
    override fun loadMoreConversations() = nextPage?.let(::loadConversations) ?: Disposables.disposed()

    override fun canLoadMoreMessages() = nextPage != null

    private fun loadConversations(page: Int): Disposable {
        // Loading carries the current rows, so the list stays shown while the page loads.
        conversationList.onNext(Resource.Loading(items))
        return onMain(conversationService.conversations(page)).subscribe({ answer ->
            val loaded = answer.conversations.orEmpty().map { ConversationListItem.ConversationItem(it) }
            // Friend requests are taken only from page 1 and put above the conversations; later
            // pages only append conversations.
            items = if (page == 1) answer.friendRequests.orEmpty().map { ConversationListItem.RequestItem(it) } + loaded else items + loaded
            nextPage = answer.nextPage
            conversationList.onNext(Resource.Success(items))
        }, { errors.onNext(BasicError(it)) })
    }

    /**
     * The answer replaces the whole friends list on the stream as Success.
     */
    override fun getFriends(page: String, perPage: String): Disposable =
        onMain(conversationService.friends(page, perPage))
            .subscribe({ friends.onNext(Resource.Success(it.friends.orEmpty())) }, { errors.onNext(BasicError(it)) })

    override fun searchFriendsByName(query: String): Disposable =
        onMain(conversationService.searchFriends(query))
            .subscribe({ friends.onNext(Resource.Refreshed(it.friends.orEmpty())) }, { errors.onNext(BasicError(it)) })

    override fun getMessages(conversationId: String): Disposable {
        // Switching conversations empties the messages, so the Loading emission does not show the
        // previous conversation's messages.
        if (conversationId != openConversationId) messageItems = emptyList()
        openConversationId = conversationId
        return loadMessages(conversationId, 1)
    }

    override fun loadConversationIds(): Disposable {
        val conversationId = openConversationId ?: return Disposables.disposed()
        // Needs an open conversation and a next page; without either, a disposed Disposable is
        // returned.
        return nextMessagesPage?.let { loadMessages(conversationId, it) } ?: Disposables.disposed()
    }

    private fun loadMessages(conversationId: String, page: Int): Disposable {
        messages.onNext(Resource.Loading(messageItems))
        return onMain(conversationService.messages(conversationId, page)).subscribe({ answer ->
            messageItems = if (page == 1) answer.messages.orEmpty() else messageItems + answer.messages.orEmpty()
            nextMessagesPage = answer.nextPage
            messages.onNext(Resource.Success(messageItems))
        }, { errors.onNext(BasicError(it)) })
    }

    override fun searchPeopleByName(query: String) = conversationService.searchPeople(query).map { it.users }.answerOnMain()

    /**
     * The ids are sent joined by commas, so [3, 5] becomes "3,5". The answer's first conversation
     * is used, and an empty answer fails the stream with NoSuchElementException.
     */
    override fun getConversationByIds(ids: List<Long>) =
        conversationService.conversationsWith(ids.joinToString(",")).map {
            it.conversations?.firstOrNull() ?: throw NoSuchElementException("No conversation with $ids")
        }.answerOnMain()

    override fun getConversation(id: String) = conversationService.conversation(id).map { it.conversation }.answerOnMain()

    override fun deleteConversation(item: ConversationListItem) {
        // A local change only: the row is removed by equality and the list re-emitted, with no
        // call to the service.
        items = items - item
        conversationList.onNext(Resource.Success(items))
    }

    override fun createMessage(conversationId: String, content: String) =
        conversationService.createMessage(conversationId, ConversationService.MessageParamDto(content)).map { it.message }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { message ->
                if (conversationId == openConversationId) {
                    // Only the open conversation's messages change, and the new message goes in
                    // front.
                    messageItems = listOf(message) + messageItems
                    messages.onNext(Resource.Success(messageItems))
                }
            }.answerOnMain()

    /**
     * The Completable is mapped to the message id, so success gives that id.
     */
    override fun markRead(messageId: String) = conversationService.markRead(messageId).toSingleDefault(messageId).answerOnMain()

    /**
     * Runs the call on io threads and delivers its answer on the main thread.
     */
    private fun <T> onMain(call: Single<T>) = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

}
