package uk.co.valroro.widgets.paragraph

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.model.SegmentListener
import app.posts.PostContent

/** A post's or comment's text, its hashtags tappable (a tap goes to the listener) and its mentions in bold. */
class ParagraphWidgetVM(private val listener: SegmentListener?) {
    private val mutableText = MutableLiveData<CharSequence?>()

    val text: LiveData<CharSequence?> get() = mutableText

    private var mentionedIds: List<Long> = emptyList()

    fun text(): String? = mutableText.value?.toString()

    /** Whether a reply's text is kept short (set for the rows of a thread); the text shows either way. */
    var hideOnReplies = false
        private set

    fun setHideOnReplies(hide: Boolean) {
        hideOnReplies = hide
    }

    /** The text shown, to tell whether a row changed. */
    val state: CharSequence? get() = mutableText.value

    /** The ids of the members that the text mentions. */
    fun position(): List<Long> = mentionedIds

    /** The members mentioned in the text. */
    val links: List<Long> get() = mentionedIds

    fun bindParagraph(content: PostContent) {
        val text = SpannableString(content.content.orEmpty())
        content.hashTags.forEach { hashtag ->
            // The hashtag as the text shows it ("#" and the tag), which names the hashtag's wall.
            span(text, hashtag.indices, object : ClickableSpan() {
                override fun onClick(widget: View) { listener?.onHashtagClicked("#" + hashtag.text.removePrefix("#")) }
            })
        }
        content.mentions.forEach { mention -> span(text, mention.indices, StyleSpan(android.graphics.Typeface.BOLD)) }
        mentionedIds = content.mentions.map { it.userId }
        mutableText.value = text
    }

    /** The span over [indices] (start, end), where they lie within the text. */
    private fun span(text: SpannableString, indices: List<Int>, span: Any) {
        val start = indices.getOrNull(0) ?: return
        val end = indices.getOrNull(1) ?: return
        if (start in 0 until end && end <= text.length) text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
