/*
 * Holds the chat's message list and status in two BehaviorSubjects, so each new observer gets the
 * latest of both at once. resumeChat subscribes the live stream channel and adds each message from
 * it to the list until the status turns STREAM_FINISHED. disconnect sets that status and so ends
 * the flow of messages.
 */
package app.livestream

import app.account.AccountRepository
import app.livechat.ChatStatus
import app.livechat.LiveChatMessage
import app.livestream2.LiveStreamManager
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID
import javax.inject.Inject
import messagingservice.ChatService
import messagingservice.MessagingService
import resource.Resource
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.service.messaging.dto.ChannelDto

/**
 * The chat of the live stream that is shown: its messages arrive on the live stream's realtime
 * channel, and the member's go out on it.
 */
class ChatRepository @Inject constructor(
    private val liveStreamManager: LiveStreamManager,
    private val messagingService: MessagingService,
    private val chatService: ChatService,
    private val appRepository: AppRepository,
    private val accountRepository: AccountRepository,
    private val gson: Gson
) {
    /**
     * Always holds a value, so resumeChat can read value!! and append each message to its current
     * data.
     */
    private val messages = BehaviorSubject.createDefault<Resource<LiveChatMessage>>(Resource.Loading(emptyList()))
    /**
     * Starts finished, so no chat counts as open until resumeChat runs.
     */
    private val status = BehaviorSubject.createDefault(ChatStatus.STREAM_FINISHED)

    private fun channel(): String? = appRepository.appPubNub().pubnub?.getChannelName(ChannelDto.LIVESTREAM)

    fun chatMessages(): Observable<Resource<LiveChatMessage>> = messages

    fun chatStatus(): Observable<ChatStatus> = status

    fun currentChatId(): String? = liveStreamManager.getState().streamId

    fun resumeChat(chatId: String) {
        // With no realtime channel configured, the chat reports CONNECTION_ERROR and subscribes to
        // nothing.
        val channel = channel() ?: return status.onNext(ChatStatus.CONNECTION_ERROR)
        status.onNext(ChatStatus.CONNECTING)
        liveStreamManager.subscribeLivestreamChannel()
        messages.onNext(Resource.Success(emptyList()))
        // CONNECTED must be set before the subscription below. Otherwise takeUntil would get
        // STREAM_FINISHED replayed by the BehaviorSubject and end the messages at once.
        status.onNext(ChatStatus.CONNECTED)
        // Text that Gson cannot parse is dropped. An error from the stream turns the status to
        // CONNECTION_ERROR.
        messagingService.messages()
            .filter { (from, _) -> from == channel }
            .takeUntil(status.filter { it == ChatStatus.STREAM_FINISHED })
            .subscribe({ (_, text) ->
                runCatching { gson.fromJson(text, LiveChatMessage::class.java) }.getOrNull()?.let { message ->
                    messages.onNext(Resource.Success(messages.value!!.data + message))
                }
            }, { status.onNext(ChatStatus.CONNECTION_ERROR) })
    }

    /** The member's message goes through the backend, which sends it out on the stream's channel: it comes back there. */
    fun sendMessage(content: String): Observable<LiveChatMessage> = Observable.fromCallable {
        val account = accountRepository.getCurrentAccount()
        // Uses displayName, else username, else an empty string when there is no account.
        LiveChatMessage(UUID.randomUUID().toString(), account?.displayName ?: account?.username.orEmpty(), content)
    }.flatMap { message ->
        chatService.sendMessage(checkNotNull(currentChatId()) { "No live stream is shown" }, message).andThen(Observable.just(message))
    }

    /**
     * Setting STREAM_FINISHED also completes the message subscription made in resumeChat, through
     * its takeUntil.
     */
    fun disconnect() {
        liveStreamManager.unsubscribeLivestreamChannel()
        status.onNext(ChatStatus.STREAM_FINISHED)
    }

    fun clearMessages() = messages.onNext(Resource.Success(emptyList()))
}
