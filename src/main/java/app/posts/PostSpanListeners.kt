package app.posts

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import app.platform.NavigationHandler
import uk.co.valroro.disciple.core.kernel.span.SpanListener
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post

/** A tap on a member that [post] mentions opens the member's profile. */
class MentionSpanListener(val post: Post) : SpanListener {
    override fun onSpanClicked(view: View, value: String) {
        view.activity()?.let { NavigationHandler.from(it).startFriendAccountActivity(value.toLong()) }
    }
}

/** A tap on a hashtag of [post] opens the hashtag's posts. */
class HashtagSpanListener(val post: Post) : SpanListener {
    override fun onSpanClicked(view: View, value: String) {
        view.activity()?.let { NavigationHandler.from(it).showTag(value) }
    }
}

private fun View.activity(): Activity? {
    var context = context
    while (context is ContextWrapper && context !is Activity) context = context.baseContext
    return context as? Activity
}
