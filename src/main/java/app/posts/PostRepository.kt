package app.posts

import aj.d_2
import model.CommentResult
import od.o_2
import od.u_2
import plans.Paywall
import resource.Resource
import sd.c_2
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.disciple.core.service.posts.dto.PollVoteResponseDto
import uk.co.valroro.disciple.core.service.posts.dto.PostDto

/**
 * Most calls key a post by postSlugUrl; getPostById takes a numeric id instead.
 */
interface PostRepository {

    fun searchPosts(listId: String, listIdentifier: String, searchTerm: String, page: Int): c_2
    fun getPostSummary(postSlugUrl: String): o_2<d_2<BasicError, WallPost>>
    fun getPost2(postSlugUrl: String): o_2<d_2<BasicError, WallPost>>

    fun votePoll(pollId: Long): o_2<d_2<BasicError, PollVoteResponseDto>>

    fun getOneFeed(): c_2
    fun getPostsWithHashtag(hashtag: String): c_2
    /**
     * page may be null here, unlike searchPosts, where it is required.
     */
    fun getUserFeed(userId: String, page: Int?): c_2
    fun getPagedPosts(): o_2<Resource<WallPost>>
    fun clearCache()

    fun getPostNotificationBlock(postSlugUrl: String): o_2<d_2<BasicError, Boolean>>
    fun createPostNotificationBlock(postSlugUrl: String): o_2<d_2<BasicError, String>>
    fun deletePostNotificationBlock(postSlugUrl: String): o_2<d_2<BasicError, String>>

    fun getShareLink(postSlugUrl: String): u_2<ShareLink>

    fun editPostText(postId : String, publicDescription: String): o_2<d_2<BasicError, String>>
    fun getPostById(id : Long): o_2<d_2<BasicError, WallPost>>
    fun markPostsRead(): o_2<BasicError>
    /**
     * The paywall is passed alongside the dto rather than inside it.
     */
    fun createPost(dto: PostDto, paywall: Paywall): u_2<WallPost>
    /**
     * The only call that returns a plain value instead of a wrapped result.
     */
    fun canPost(): Boolean
    fun reportPost(report: PostReport): o_2<d_2<BasicError, CommentResult>>
}
