package app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView

/**
 * The text field where a post or comment is written: the member or hashtag chosen for the word at
 * the cursor replaces it, and any move of the cursor is told to the listener.
 */
class MentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatMultiAutoCompleteTextView(context, attrs) {

    private var onSelectionChanged: (() -> Unit)? = null

    fun setOnSelectionChanged(listener: () -> Unit) {
        onSelectionChanged = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        onSelectionChanged?.invoke()
    }

    public override fun replaceText(text: CharSequence) = super.replaceText(text)

    // The chooser of members and hashtags is the app's own, not the field's drop-down
    override fun showDropDown() = Unit
}
