package app.chat.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import conversation.ConversationRepository
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import resource.Resource
import either.getOrThrow
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation

/**
 * Conversations view model.
 *
 * @property[conversationsRepository] is the repository for all conversations
 */
class ConversationsViewModel(private val conversationsRepository: ConversationRepository) : ViewModel() {

    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * LiveData is a data holder class that can be observed within a given lifecycle.
     * This means that an Observer can be added in a pair with an object that implements the LifecycleOwner interface.
     */
    val friendResults = MutableLiveData<Resource<Friend>>()
    val conversationResult = MutableLiveData<Conversation>()
    val errorResult = MutableLiveData<BasicError>()

    /**
     * Clear the disposables so that the observed data is no longer listened to
     */
    fun reset() {
        // clear() disposes the current work but leaves the container usable for later loads.
        // friendResults is not reset and keeps its last value.
        disposables.clear()
        conversationResult.value = null
        errorResult.value = null
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    fun loadConversationList() {
        // The subscription is tracked so that reset() and clear() cancel it.
        conversationsRepository.getConversations().addTo(disposables)
    }

    fun loadFirstFriendsPage() {
        // The page number and page size are passed as strings.
        conversationsRepository.getFriends("1", "20").addTo(disposables)
    }

    fun loadFriends() {
        // Errors are swallowed, so on failure friendResults keeps its previous value.
        conversationsRepository.observeFriends()
            .subscribeBy(
                onNext = { result -> friendResults.value = result },
                onError = { }
            ).addTo(disposables)
    }


    fun searchFriends(query: String) {
        conversationsRepository.searchFriendsByName(query).addTo(disposables)
    }


    fun loadConversationsByIds(ids: List<Long>) {
        // A failed result becomes onError through getOrThrow, which ends the stream. No later
        // conversations are delivered after the first error.
        conversationsRepository.getConversationByIds(ids)
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = { error ->  errorResult.value = BasicError(error) },
                onNext = { conversation -> conversationResult.value = conversation }
            ).addTo(disposables)

    }
}
