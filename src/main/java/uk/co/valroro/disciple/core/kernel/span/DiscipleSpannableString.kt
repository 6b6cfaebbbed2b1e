package uk.co.valroro.disciple.core.kernel.span

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import app.posts.Hashtag
import app.posts.Mention

/** A tap on a member or hashtag that a text names. */
interface SpanListener {
    fun onSpanClicked(view: View, value: String)
}

/**
 * A post's text whose mentions and hashtags, each at its indices (start, end), show in the given
 * colour and bold, and go to a listener when tapped.
 */
class DiscipleSpannableString(content: String, mentions: List<Mention>, hashtags: List<Hashtag>) : SpannableString(content) {

    fun addMentionSpans(mentions: List<Mention>, listener: SpanListener, color: Int) =
        mentions.forEach { addSpan(it.indices, it.userId.toString(), listener, color) }

    fun addHashtagSpans(hashtags: List<Hashtag>, listener: SpanListener, color: Int) =
        hashtags.forEach { addSpan(it.indices, it.text, listener, color) }

    private fun addSpan(indices: List<Int>, value: String, listener: SpanListener, color: Int) {
        val start = indices.getOrNull(0) ?: return
        val end = indices.getOrNull(1) ?: return
        if (start !in 0 until end || end > length) return
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = listener.onSpanClicked(widget, value)

            override fun updateDrawState(paint: TextPaint) {
                paint.color = color
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
