package app.livestream

import android.util.Log
import androidx.lifecycle.k0_2
import androidx.lifecycle.v_2
import ej.Resource
import ne.addTo
import ne.subscribeBy
import oe.Schedulers
import pm.MessageInputListener
import pm.MessageInputViewModel
import rd.AndroidSchedulers
import rp.Event
import sd.CompositeDisposable
import sj.ChatConnectionStatus
import sj.LiveChatMessage

/**
 * Chat state for a live stream. Subscriptions stay in disposables until s() runs.
 */
class ChatViewModel(private val chatRepository: ChatRepository) : k0_2(), MessageInputListener {

    val messages = v_2<Resource<LiveChatMessage>>()
    val chatStatus = v_2<ChatConnectionStatus>()
    val sendFailed = v_2<Event<Boolean>>()

    private val disposables = CompositeDisposable()

    init {
        // The status starts as STREAM_FINISHED until chatRepository.chatStatus() reports
        // otherwise. An error on either stream is only logged, and that subscription ends there.
        updateChatStatus(ChatConnectionStatus.STREAM_FINISHED)
        chatRepository.chatMessages()
            .doOnNext { "chatRepository.chatMessages() emits $it" }
            .subscribeBy(
                onError = { Log.e(TAG, "Chat messages error", it) },
                onNext = { messages.m(it) }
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
        // The reset runs first so resumeChat starts from a disconnected, empty chat. Without a
        // current chat id, nothing is resumed.
        resetChat()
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
        // The input is cleared whether sending succeeds or fails. Only a failure also sets
        // sendFailed.
        chatRepository.sendMessage(content)
            .subscribeOn(Schedulers.c())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    sendFailed.m(Event(true))
                    messageInputWidgetVM.clearInput()
                },
                onNext = {
                    messageInputWidgetVM.clearInput()
                }
            )
            .addTo(disposables)
    }

    public override fun s() {
        disposables.e()
        // The repository is disconnected here as well as in resetChat, so the session does not
        // outlive this model.
        chatRepository.disconnect()
    }

    private fun updateChatStatus(status: ChatConnectionStatus) {
        chatStatus.m(status)
    }

    companion object {
        private const val TAG = "ChatViewModel"
    }

}
