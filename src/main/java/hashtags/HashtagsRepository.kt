package hashtags

import either.Either
import either.answerOnMain
import hashtagsservice.HashtagsService
import io.reactivex.Observable
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.hashtags.model.HashtagItem

/** The hashtags that a member follows, and those that a search finds. The answers come on the main thread. */
interface HashtagsRepository {
    fun getFollowedHashtags(): Observable<Either<BasicError, List<HashtagItem>>>

    fun searchHashtags(query: String): Observable<Either<BasicError, List<HashtagItem>>>

    /** Follows the hashtag [text]; the answer is its text. */
    fun followHashTag(text: String): Observable<Either<BasicError, String>>

    /** Stops following the hashtag [text]; the answer is its text. */
    fun unfollowHashTag(text: String): Observable<Either<BasicError, String>>
}

class HashtagsRepositoryImpl(private val hashtagsService: HashtagsService) : HashtagsRepository {
    override fun getFollowedHashtags() = hashtagsService.followedHashtags().map { it.hashtags }.answerOnMain()

    override fun searchHashtags(query: String) = hashtagsService.search(query).map { it.hashtags }.answerOnMain()

    override fun followHashTag(text: String) = hashtagsService.follow(text).toSingleDefault(text).answerOnMain()

    override fun unfollowHashTag(text: String) = hashtagsService.unfollow(text).toSingleDefault(text).answerOnMain()
}
