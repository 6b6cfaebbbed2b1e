/*
 * Keeps a post's author line in LiveData and renders badge names into text. AuthorViewModel owns
 * an AvatarViewModel and is that avatar's listener, so avatar taps come back here. Name, action
 * and avatar taps all go on to one AuthorTapListener. userId stays null until setAuthor has run.
 */
package authors

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import author.AuthorTapListener
import avatar.AvatarListener
import avatars.AvatarViewModel
import org.joda.time.DateTime
import uk.co.valroro.disciple.core.kernel.model.value.Badge

/** What the author line of a post shows: name, date, the line under the name, badges. */
class AuthorData(
    private val userId: String?,
    val name: String,
    private val date: DateTime,
    private val title: String? = null,
    private val anonymous: Boolean? = false,
    private val badges: List<Badge> = emptyList(),
    private val showBadges: Boolean = true
) {
    fun userId() = userId
    fun name() = name
    fun date() = date
    fun title() = title
    fun anonymous() = anonymous
    fun badges() = badges
    fun showBadges() = showBadges
}

/** A post's author line, with the author's avatar; taps go to the listener. */
class AuthorViewModel(private val listener: AuthorTapListener) : AvatarListener {
    /**
     * Empty until setAuthor runs, and setAuthor(null) clears it again.
     */
    private val data = MutableLiveData<AuthorData?>()
    private val avatar = AvatarViewModel(this)

    fun authorData(): LiveData<AuthorData?> = data

    val authorData: LiveData<AuthorData?> get() = data

    fun userId(): String? = data.value?.userId()

    fun avatarViewModel() = avatar

    fun setAuthor(author: AuthorData?) {
        data.value = author
    }

    fun onNameClicked() = listener.onAuthorTapped(this)

    fun onActionClicked() = listener.onAuthorClicked(this)

    override fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) {
        // Only an avatar whose id parses as a Long reaches the listener; an unset avatar or a
        // non-numeric id is dropped. For "42" the listener gets 42L.
        avatarWidgetVm.userId()?.toLongOrNull()?.let(listener::onCommentClicked)
    }
}

/** The badges' names after the text, each in bold at [sizeSp]. */
fun TextView.bindBadges(badges: List<Badge>, sizeSp: Float) {
    // Starts from the view's current text, so each call appends after whatever is already shown.
    val text = SpannableStringBuilder(text)
    badges.mapNotNull { it.name }.forEach { name ->
        val start = text.length + 1
        text.append(' ').append(name)
        // The true flag reads the size as density-independent pixels, and any fraction of sizeSp
        // is cut off.
        text.setSpan(AbsoluteSizeSpan(sizeSp.toInt(), true), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(StyleSpan(android.graphics.Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    setText(text)
}
