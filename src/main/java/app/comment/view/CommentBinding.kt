package app.comment.view

import app.link.CommentLinkData
import app.link.CommentLinkState
import app.posts.PostContent
import uk.co.valroro.widgets.paragraph.ParagraphWidgetVM

/** A comment's text in the row ([color] and [depth] are the row's; the text takes the theme's post text colour). */
fun ParagraphWidgetVM.bindParagraph(color: Int, paragraph: PostContent, depth: Int) = bindParagraph(paragraph)

/** The first of a comment's links, as its preview shows it. */
fun CommentLinkState.bindLinks(links: List<CommentLinkData>) {
    links.firstOrNull()?.let(::postLink)
}
