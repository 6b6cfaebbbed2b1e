package app.posts

import eventbus.BusEvent
import io.reactivex.Observable
import messagingservice.MessagingService
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post

/** The channel on which the backend tells that the media of post [postId] are ready. */
private fun processedChannel(appRepository: AppRepository, postId: String) = "${appRepository.applicationId()}.post.$postId.processed"

/** Posts whose media are still being processed: the id of each that is ready comes on [observe]. */
interface PostUploadedRepository {
    fun add(post: Post)
    fun remove(postId: String)
    fun observe(): Observable<String>
}

class PostUploadedRepositoryImpl(
    private val messagingService: MessagingService,
    private val appRepository: AppRepository
) : PostUploadedRepository {
    private val pending = mutableMapOf<String, String>()

    @Synchronized
    override fun add(post: Post) {
        val channel = processedChannel(appRepository, post.id)
        pending[channel] = post.id
        messagingService.subscribe(channel)
    }

    @Synchronized
    override fun remove(postId: String) {
        val channel = processedChannel(appRepository, postId)
        if (pending.remove(channel) != null) messagingService.unsubscribe(channel)
    }

    override fun observe(): Observable<String> =
        messagingService.messages().filter { synchronized(this) { pending.containsKey(it.first) } }.flatMap { synchronized(this) { pending[it.first] }?.let { id -> Observable.just(id) } ?: Observable.empty<String>() }
}

/** The walls' posts whose media are still being processed: the walls hear of each that is ready on the app's event bus. */
interface UploadedRepositoryV2 {
    fun add(postId: String, wall: String)
    fun remove(post: WallPost)
}

class UploadedRepositoryV2Impl(
    private val messagingService: MessagingService,
    private val appRepository: AppRepository,
    private val discipleEventBusAdapter: (BusEvent) -> Unit
) : UploadedRepositoryV2 {
    private val walls = mutableMapOf<String, Pair<String, String>>()

    init {
        messagingService.messages().subscribe({ (channel, _) ->
            synchronized(this) { walls.remove(channel) }?.let { (postId, wall) ->
                messagingService.unsubscribe(channel)
                discipleEventBusAdapter(BusEvent.PostCreated(postId, wall))
            }
        }, {})
    }

    @Synchronized
    override fun add(postId: String, wall: String) {
        val channel = processedChannel(appRepository, postId)
        walls[channel] = postId to wall
        messagingService.subscribe(channel)
    }

    @Synchronized
    override fun remove(post: WallPost) {
        val channel = processedChannel(appRepository, post.id)
        if (walls.remove(channel) != null) messagingService.unsubscribe(channel)
    }
}
