/*
 * Holds live chat state for a stream screen. The repository's message and status streams are
 * subscribed once at construction and forwarded into LiveData, while restartChat, resetChat and
 * sendMessage drive the repository directly. sendMessage is the MessageInputListener callback, so
 * the input widget calls it and this view model clears that widget's input afterwards.
 */
package app.livestream

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import resource.Resource
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import messaging.MessageInputListener
import messaging.MessageInputViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import events.Event
import io.reactivex.disposables.CompositeDisposable
import app.livechat.ChatStatus
import app.livechat.LiveChatMessage

/**
 * Chat state for a live stream. Subscriptions stay in disposables until onCleared() runs.
 */
class ChatViewModel(private val chatRepository: ChatRepository) : ViewModel(), MessageInputListener {

    /**
     * Receives each Resource the repository emits, one at a time.
     */
    val messages = MutableLiveData<Resource<LiveChatMessage>>()
    val chatStatus = MutableLiveData<ChatStatus>()
    val sendFailed = MutableLiveData<Event<Boolean>>()

    private val disposables = CompositeDisposable()

    init {
        // Status starts as STREAM_FINISHED until the repository emits its own.
        updateChatStatus(ChatStatus.STREAM_FINISHED)
        // No scheduler is set here; postValue hands each value to the main thread.
        chatRepository.chatMessages()
            .doOnNext { "chatRepository.chatMessages() emits $it" }
            .subscribeBy(
                onError = { Log.e(TAG, "Chat messages error", it) },
                onNext = { messages.postValue(it) }
            )
            .addTo(disposables)
        chatRepository.chatStatus()
            .doOnNext { "chatRepository.chatStatus() emits $it" }
            .subscribeBy(
                onError = { Log.e(TAG, "Chat status error", it) },
                onNext = ::updateChatStatus
            )
            .addTo(disposables)
    }

    /**
     * Reset chat and start resuming it.
     */
    fun restartChat() {
        resetChat()
        // Without a current chat id the chat is only reset, not resumed.
        chatRepository.currentChatId()?.let { chatRepository.resumeChat(it) }
    }

    /**
     * Cleanup the chat session and reset any chat-specific state.
     */
    fun resetChat() {
        chatRepository.disconnect()
        chatRepository.clearMessages()
    }

    override fun sendMessage(messageInputWidgetVM: MessageInputViewModel, content: String) {
        // Input is cleared on both success and failure; only failure also posts a one-shot
        // sendFailed event.
        chatRepository.sendMessage(content)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    sendFailed.postValue(Event(true))
                    messageInputWidgetVM.clearInput()
                },
                onNext = {
                    messageInputWidgetVM.clearInput()
                }
            )
            .addTo(disposables)
    }

    public override fun onCleared() {
        // clear() disposes every stored subscription, including pending sends.
        disposables.clear()
        chatRepository.disconnect()
    }

    private fun updateChatStatus(status: ChatStatus) {
        chatStatus.postValue(status)
    }

    companion object {
        private const val TAG = "ChatViewModel"
    }

}
