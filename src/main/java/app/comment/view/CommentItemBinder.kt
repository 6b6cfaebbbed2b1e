package app.comment.view

import app.posts.PostInfo
import social.SocialActionState
import social.SocialActionVM

object CommentItemBinder {
    /** The post's like, comment and share buttons as its counts and settings have them. */
    fun bindMetadata(socialModel: SocialActionVM, metadata: PostInfo) {
        socialModel.setState(
            SocialActionState(
                liked = metadata.liked,
                likeEnabled = metadata.likeable,
                likeCount = metadata.likesCount,
                commentVisible = true,
                commentActive = metadata.commentable,
                commentCount = metadata.commentsCount,
                shareVisible = metadata.shareable
            )
        )
    }
}
