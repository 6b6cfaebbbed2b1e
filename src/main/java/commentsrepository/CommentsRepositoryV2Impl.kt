package commentsrepository

import app.posts.PostRepository
import comments.CommentsRepositoryV2
import commentsservice.CommentsService
import eventbus.DiscipleEventBus
import friendrequests.EventTracker
import postscache.PostsV2Cache
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uploadservice.UploadService

class CommentsRepositoryV2Impl(
    private val discipleEventBus: DiscipleEventBus,
    private val commentsService: CommentsService,
    private val uploadService: UploadService,
    private val postsRepositoryV2: PostRepository,
    private val postsV2Cache: PostsV2Cache,
    private val friendRequestsRepository: EventTracker,
    private val createImageVersion: (ImageVersions2, Float) -> ImageVersion2?
) : CommentsRepositoryV2
