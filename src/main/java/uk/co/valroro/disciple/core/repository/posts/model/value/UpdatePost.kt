package uk.co.valroro.disciple.core.repository.posts.model.value

import uk.co.valroro.disciple.core.repository.posts.model.entity.Post

/** A post's new text, with who may see and share it, where it stands, and whom it mentions. */
class UpdatePostRequest(
    val content: String,
    val subscriberOnly: Boolean,
    val sharingDisabled: Boolean,
    val wall: String?,
    val mentions: List<Long>
)

/** The post as it stands after the edit. */
class UpdatePostResponse(val post: Post)
