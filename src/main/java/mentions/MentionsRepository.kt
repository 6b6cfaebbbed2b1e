package mentions

import io.reactivex.Single
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.service.posts.dto.HashtagDto

/** The members and hashtags that a text being written may name, found by what is typed. */
interface MentionsRepository {
    fun searchUsers(query: String, currentUserId: String): Single<List<Friend>>

    fun searchHashtags(query: String): Single<List<HashtagDto>>
}
