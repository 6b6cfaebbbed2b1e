package hashtags

import either.Either
import either.answerOnMain
import hashtagsservice.HashtagsService
import io.reactivex.Observable
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem

/** The hashtags that a member follows. The answers come on the main thread. */
interface HashtagsRepository {
    fun getFollowedHashtags(): Observable<Either<BasicError, List<HashtagItem>>>
}

class HashtagsRepositoryImpl(private val hashtagsService: HashtagsService) : HashtagsRepository {
    override fun getFollowedHashtags() = hashtagsService.followedHashtags().map { it.hashtags }.answerOnMain()
}
