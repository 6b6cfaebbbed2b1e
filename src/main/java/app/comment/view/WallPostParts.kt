/*
 * Fills each widget model of a wall post from one WallPost. It then publishes, through
 * componentsLiveData, which parts are to show.
 */
package app.comment.view

import app.link.LinkData
import app.poll.PollModel
import app.poll.QuestionModel
import app.posts.WallPost
import authors.AuthorData
import org.joda.time.DateTime

/** Hands a post's parts to the models of the widgets that show them, and names the parts that show. */
internal fun WallWidgetVM.bindParts(post: WallPost) {
    // The published time is parsed with Joda's DateTime.parse, and a post without one shows the
    // current time.
    authorWidgetVM.setAuthor(AuthorData(post.author.id, post.author.displayName, post.metadata.publishedAt?.let(DateTime::parse) ?: DateTime.now()))
    paragraphWidgetVM.bindParagraph(post.paragraph)
    imageListVM.setPost(post)
    // Only the first link gets a preview, and the same holds for buttons below.
    post.links.firstOrNull()?.let { linkWidgetVM.postLink(LinkData(it.title, it.description, it.imageUrl, it.url)) }
    // A poll with no end time gets a null end date.
    post.poll?.let { poll ->
        pollWidgetVM.setPoll(PollModel(poll.id, poll.endsAt?.let(DateTime::parse), poll.resultsHiddenUntilFinished, poll.resultsHiddenUntilVoted,
            poll.questions.map { QuestionModel(it.id, it.content, it.voted, it.votesCount) }))
    }
    post.buttons.firstOrNull()?.let { buttonWidgetVM.addButton(it.id.toInt(), it.text, it.url, it.secret, it.productName) }
    CommentItemBinder.bindMetadata(socialActionVM, post.metadata)
    // AUTHOR and SOCIAL_ACTIONS are always listed and the rest only when they apply. For example,
    // a commentable post that has text, is not loading and has no links, poll, buttons or media
    // gives [AUTHOR, PARAGRAPH, SOCIAL_ACTIONS].
    componentsLiveData.value = listOfNotNull(
        WallComponent.AUTHOR,
        WallComponent.PARAGRAPH.takeUnless { post.paragraph.content.isNullOrEmpty() },
        WallComponent.PROCESSING.takeIf { post.isLoading },
        WallComponent.LINKS.takeIf { post.links.isNotEmpty() },
        WallComponent.POLL.takeIf { post.poll != null },
        WallComponent.BUTTON.takeIf { post.buttons.isNotEmpty() },
        WallComponent.IMAGE_LIST.takeIf { post.media.isNotEmpty() },
        WallComponent.SOCIAL_ACTIONS,
        WallComponent.NO_COMMENT_ALLOWED.takeUnless { post.metadata.commentable }
    )
}
