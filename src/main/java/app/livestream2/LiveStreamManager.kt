/*
 * Tracks the app's live stream state from control-channel messages and wraps the live stream REST
 * calls. subscribeControlChannels sends every message from MessagingService to onControlMessage.
 * That method filters by parsed content, subscribed stream and group setting, then maps the action
 * to STANDBY, LIVE or OFF through publishState. publishState joins that state with currentStreamId
 * and the configured HD URL and pushes it into a BehaviorSubject, which stateObservable and
 * getState read. currentStreamId and subscribedStreamId are shared between the message path and
 * setSubscribedStreamId, and stopListening undoes subscribeControlChannels.
 */
package app.livestream2

import android.app.Application
import app.config.ConfigurationService
import either.Either as Result
import either.toBasicError
import groups.GroupsRepository
import javax.inject.Inject
import messagingservice.MessagingService
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.CompositeDisposable
import retrofit2.Retrofit
import retrofit2.Response
import timber.log.Timber
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.service.messaging.dto.ChannelDto
import uk.co.valroro.disciple.core.service.messaging.dto.ControlChannelActionDto
import uk.co.valroro.disciple.core.service.messaging.dto.ControlChannelDto
import uk.co.valroro.disciple.core.service.messaging.dto.LiveStreamMessageParser
import uk.co.valroro.disciple.core.service.messaging.dto.LiveStreamStateDto
import uk.co.valroro.domain.livechat.data.LiveStreamApi
import uk.co.valroro.lippert.R

// one for the app: the home screens listen on the control channels, the live stream screens read its state
@javax.inject.Singleton
class LiveStreamManager @Inject constructor(
        retrofit: Retrofit,
        private val appRepository: AppRepository,
        private val configurationService: ConfigurationService,
        private val messagingService: MessagingService,
        private val groupsRepository: GroupsRepository,
        private val liveStreamMessageParser: LiveStreamMessageParser,
        private val application: Application
) {
    val liveStreamApi = retrofit.create(LiveStreamApi::class.java)

    /**
     * Keeps the latest state and replays it to each new subscriber of stateObservable; it is empty
     * until the first publishState.
     */
    private val stateSubject: BehaviorSubject<LiveStreamState> = BehaviorSubject.create()
    /**
     * Set by PREPARING_STREAM, BEGIN_STREAM and STREAMING messages; other actions leave it as is,
     * so OFF states still carry the last id.
     */
    private var currentStreamId: String? = null
    /**
     * The stream the caller is watching, set by setSubscribedStreamId and reset by
     * clearSubscribedStreamId; while it is null, messages for any stream pass the stream check.
     */
    private var subscribedStreamId: String? = null

    /**
     * A var so stopListening can put a new container in place after clearing the old one.
     */
    private var subscriptions = CompositeDisposable()

    fun onControlMessage(channel: String, msg: String) {
        Timber.d("pubnub message: channel:$channel msg:$msg")
        // A null from parse drops the message, so unparseable text never changes the state.
        val parsed: ControlChannelDto = liveStreamMessageParser.parse(msg) ?: return
        if (parsed.isLiveStreamMessage) return

        // a message about another stream than the subscribed one turns the state off
        if (subscribedStreamId != null && parsed.streamId != subscribedStreamId) {
            // E.g. subscribed "7" and a message for "9": OFF is published with a null groupId, and
            // currentStreamId stays unchanged.
            publishOff()
            return
        }

        // Checked after the stream filter, so a message for another stream turns the state off
        // even in a group with live streaming disabled.
        if (!isGroupLiveEnabled(parsed.groupId)) {
            Timber.d("Skip live stream for group ${parsed.groupId}")
            return
        }

        when (parsed.action) {
            // Keeps currentStreamId, so this STANDBY reuses the id of the last prepared or started
            // stream.
            ControlChannelActionDto.RESTARTED_STREAM -> {
                publishState(LiveStreamStateDto.STANDBY, parsed.groupId)
            }
            ControlChannelActionDto.PREPARING_STREAM -> {
                // E.g. streamId "5": currentStreamId becomes "5", and STANDBY is emitted with the
                // HD URL that the configuration gives for "5".
                currentStreamId = parsed.streamId
                publishState(LiveStreamStateDto.STANDBY, parsed.groupId)
            }
            ControlChannelActionDto.BEGIN_STREAM -> {
                currentStreamId = parsed.streamId
                publishState(LiveStreamStateDto.LIVE, parsed.groupId)
            }
            ControlChannelActionDto.STREAMING -> {
                currentStreamId = parsed.streamId
                publishState(LiveStreamStateDto.LIVE, parsed.groupId)
            }
            // FINISHED_STREAM and END_STREAM both leave currentStreamId set, so the OFF state
            // still names the ended stream.
            ControlChannelActionDto.FINISHED_STREAM -> {
                publishState(LiveStreamStateDto.OFF, parsed.groupId)
            }
            ControlChannelActionDto.END_STREAM -> {
                publishState(LiveStreamStateDto.OFF, parsed.groupId)
            }
            else -> {
            }
        }
    }

    fun setSubscribedStreamId(streamId: String) {
        subscribedStreamId = streamId

        // E.g. current "5" and a new subscription to "7" publishes OFF; since publishState reads
        // currentStreamId, that OFF state still carries "5".
        if (currentStreamId != null && currentStreamId != streamId) {
            publishOff()
        }
    }

    fun publishState(state: LiveStreamStateDto, groupId: String?) {
        // hdUrl is null while no stream id is known; otherwise it is read from the current
        // configuration.
        val hdUrl = currentStreamId?.let { configurationService.configuration().value!!.getHdForId(it) }
        Timber.d("set livestream state $state")
        stateSubject.onNext(LiveStreamState(state, groupId, currentStreamId, hdUrl))
    }

    fun isGroupLiveEnabled(groupId: String?): Boolean {
        return groupsRepository.isLiveStreamEnabled(groupId)
    }

    fun setLive(id: Long, isPlaying: Boolean, broadcastId: String): Single<Boolean> {
        // Emits true once the response arrives; a failed request comes through as the Single's
        // error, not as false.
        return liveStreamApi.putLiveStreamStatus(id, LiveStreamStatus.live, isPlaying, broadcastId)
                .map { ackLive(it) }
    }

    fun setStandby(id: Long): Single<Boolean> {
        return liveStreamApi.updateLiveStreamStatus(id, LiveStreamStatus.standby, null, null)
                .map { ackStandby(it) }
    }

    fun fetchStreamUrl(id: String): Single<LiveStreamRequest> {
        // id.toLong() runs when fetchStreamUrl is called, so a non-numeric id throws at once
        // instead of failing the Single; missing URLs become empty strings.
        return liveStreamApi.fetchLiveStreamUrl(id.toLong()).map {
            LiveStreamRequest(it.data?.url ?: "", it.data?.hdUrl ?: "", id)
        }
    }

    fun createStream(groupId: String?): Single<StreamInfo> {
        return liveStreamApi.createLiveStream(CreateStreamRequest(groupId)).map {
            // A null streamId throws inside map, so the Single fails with
            // IllegalArgumentException; a null publishUrl becomes an empty string.
            StreamInfo(it.data?.streamId?.toLong() ?: throw IllegalArgumentException("API returns null streamId"),
                    it.data?.publishUrl ?: "")
        }
    }

    fun postViewersCount(id: Long, viewers: Long): Single<Boolean> {
        return liveStreamApi.postViewersCount(id, ViewersCountDto(viewers)).map { viewersCountAck(it) }
    }

    fun subscribeLivestreamChannel() {
        subscribeChannel(ChannelDto.LIVESTREAM)
    }

    fun unsubscribeLivestreamChannel() {
        unsubscribeChannel(ChannelDto.LIVESTREAM)
    }

    fun subscribeControlChannels() {
        // Each call adds another message subscription, so calling this twice without stopListening
        // handles each message twice.
        messagingService.messages().subscribeBy(
                onError = { Timber.e(it) },
                onNext = { event ->
                    onControlMessage(event.first, event.second)
                }
        ).addTo(subscriptions)

        subscribeChannel(ChannelDto.CONTROL_V2)
        subscribeChannel(ChannelDto.PRESENCE)
    }

    fun unsubscribeChannel(channel: ChannelDto) {
        // When appPubNub has no pubnub client, the channel name is null and nothing happens;
        // subscribeChannel and publishMessage follow the same rule.
        val channelName: String? = appRepository.appPubNub().pubnub?.getChannelName(channel)
        if (channelName != null) {
            messagingService.unsubscribe(channelName)
        }
    }

    fun subscribeChannel(channel: ChannelDto) {
        val channelName: String? = appRepository.appPubNub().pubnub?.getChannelName(channel)

        if (channelName != null) {
            messagingService.subscribe(channelName)
        }
    }

    fun publishMessage(channel: ChannelDto, message: Any) {
        val channelName: String? = appRepository.appPubNub().pubnub?.getChannelName(channel)
        if (channelName != null) {
            messagingService.publish(channelName, message)
        }
    }

    fun getState(): LiveStreamState {
        // Before any state is published, callers see OFF with no group, stream id or URL.
        return stateSubject.value ?: LiveStreamState(LiveStreamStateDto.OFF, null, null, null)
    }

    fun checkStreamAvailability(): Observable<Result<BasicError, Boolean>> {
        val channelName = appRepository.appPubNub().pubnub?.getChannelName(ChannelDto.LIVESTREAM) ?: ""
        // Errors from hereNow become a Left through onErrorReturn, so subscribers receive a Result
        // instead of an error termination.
        return messagingService.hereNow(channelName)
                .map<Result<BasicError, Boolean>> { result ->
                    result.fold(
                            { Result.Left(it) }
                    ) {
                        // E.g. a count of 0 subscribes to the channel and emits Right(true); a
                        // count of 2 emits Left with the other_user_streams text and does not
                        // subscribe.
                        if (it.toInt() <= 0) { //no users on livestream
                            messagingService.subscribe(channelName)
                            Result.Right(true)
                        } else {
                            Result.Left(BasicError(message = application.getString(R.string.other_user_streams)))
                        }
                    }
                }
                .onErrorReturn { Result.Left(it.toBasicError()) }
    }

    @Suppress("UNUSED", "UNUSED_PARAMETER")
    private fun ackStandby(it: ApiResponse): Boolean {
        return true
    }

    @Suppress("UNUSED", "UNUSED_PARAMETER")
    private fun ackLive(it: ApiResponse): Boolean {
        return true
    }

    @Suppress("UNUSED", "UNUSED_PARAMETER")
    private fun viewersCountAck(it: Response<*>): Boolean {
        return true
    }

    /**
     * Used on stream mismatches; it sends OFF with a null groupId and keeps currentStreamId.
     */
    fun publishOff() {
        publishState(LiveStreamStateDto.OFF, null)
    }

    fun stopListening() {
        // Disposes the message subscription made in subscribeControlChannels before leaving the
        // channels, so no further messages reach onControlMessage.
        subscriptions.clear()
        subscriptions = CompositeDisposable()
        unsubscribeChannel(ChannelDto.CONTROL_V2)
        unsubscribeChannel(ChannelDto.PRESENCE)
    }

    fun clearSubscribedStreamId() {
        subscribedStreamId = null
    }

    /**
     * Exposes the same subject that getState reads; new observers get the latest state at once.
     */
    val stateObservable: Observable<LiveStreamState>
        get() = stateSubject

    fun getSubscribedStreamId(): String? {
        return subscribedStreamId
    }

    companion object
}
