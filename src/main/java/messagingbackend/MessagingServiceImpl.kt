/*
 * MessagingServiceImpl wraps one PubNub client, which the pubNub getter builds lazily through the
 * factory and create. The client's listener turns every received message into a pair of channel
 * and text on the messages subject. subscribe, unsubscribe, publish and hereNow all read pubNub,
 * so whichever is called first builds the client. reconnect destroys the client, and if it was
 * subscribed to any channels, builds a new one at once and subscribes it to the same channels. The
 * subject outlives the clients, so observers keep hearing messages across a reconnect but miss any
 * that arrived before they subscribed.
 */
package messagingbackend

import android.app.Application
import com.google.gson.Gson
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.presence.PNHereNowResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import either.Either
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import messagingservice.MessagingService
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Builds the PubNub client when messaging is first used. */
fun interface PubNubClientFactory {
    fun create(): PubNub
}

/** Messaging over PubNub; the client is made on first use, with the keys known then, and again on reconnect. */
class MessagingServiceImpl(
    private val application: Application,
    private val gson: Gson,
    private val pubNubClientFactory: PubNubClientFactory
) : MessagingService {
    private val messages = PublishSubject.create<Pair<String, String>>()

    /**
     * Null before first use, and between a reconnect's destroy and its rebuild.
     */
    private var client: PubNub? = null

    private val pubNub: PubNub
        get() = client ?: create().also { client = it }

    override fun reconnect() {
        // With no client yet there is nothing to rebuild, so the call returns without building
        // one.
        val old = client ?: return
        // The channels are read before destroy, because the new client starts with no
        // subscriptions.
        val channels = old.getSubscribedChannels()
        old.destroy()
        client = null
        // Reading pubNub here builds the new client through create, so it gets the message
        // listener too. With no channels, the client is built later by the next call that reads
        // pubNub.
        if (channels.isNotEmpty()) pubNub.subscribe().channels(channels).execute()
    }

    private fun create(): PubNub =
        pubNubClientFactory.create().also { client ->
            client.addListener(object : SubscribeCallback() {
                // Status and every other event kind are ignored; only messages reach the subject.
                override fun status(pubnub: PubNub, status: PNStatus) = Unit

                override fun message(pubnub: PubNub, message: PNMessageResult) {
                    messages.onNext(message.channel to message.message.toString())
                }

                override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) = Unit
                override fun signal(pubnub: PubNub, signal: PNSignalResult) = Unit
                override fun uuid(pubnub: PubNub, uuid: PNUUIDMetadataResult) = Unit
                override fun channel(pubnub: PubNub, channel: PNChannelMetadataResult) = Unit
                override fun membership(pubnub: PubNub, membership: PNMembershipResult) = Unit
                override fun messageAction(pubnub: PubNub, messageAction: PNMessageActionResult) = Unit
                override fun file(pubnub: PubNub, file: PNFileEventResult) = Unit
            })
        }

    override fun messages(): Observable<Pair<String, String>> = messages

    override fun subscribe(channel: String) = pubNub.subscribe().channels(listOf(channel)).execute()

    override fun unsubscribe(channel: String) = pubNub.unsubscribe().channels(listOf(channel)).execute()

    override fun publish(channel: String, message: Any) {
        // The message is turned into a JSON tree with the shared Gson. The callback ignores its
        // result, so nothing here hears whether the publish succeeded.
        pubNub.publish().channel(channel).message(gson.toJsonTree(message)).async { _, _ -> }
    }

    /**
     * Each subscription makes its own hereNow request. It gives exactly one item, Left with the
     * error or Right with the total occupancy, and then completes.
     */
    override fun hereNow(channel: String): Observable<Either<BasicError, Int>> = Observable.create { emitter ->
        pubNub.hereNow().channels(listOf(channel)).async(PNCallback<PNHereNowResult> { result, status ->
            if (status.isError || result == null) {
                // A failure whose error data has no throwable still gives a Left, built on an
                // IllegalStateException.
                emitter.onNext(Either.Left(BasicError(status.errorData?.throwable ?: IllegalStateException("hereNow failed"))))
            } else {
                emitter.onNext(Either.Right(result.totalOccupancy))
            }
            emitter.onComplete()
        })
    }
}
