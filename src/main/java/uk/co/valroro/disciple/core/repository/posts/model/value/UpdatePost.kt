package uk.co.valroro.disciple.core.repository.posts.model.value

import uk.co.valroro.disciple.core.repository.posts.model.entity.Post

/** A post's new text, with where it stands, who may see and share it, and whom it mentions. */
class UpdatePostRequest(
    val content: String,
    val wall: String?,
    val subscriberOnly: Boolean,
    val sharingDisabled: Boolean,
    val mentions: List<Long>
)

/** The post as it stands after the edit. */
class UpdatePostResponse(val post: Post)
