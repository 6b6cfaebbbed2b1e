/*
 * Shows a post's text from its view model's LiveData. bind drops any earlier binding, then
 * observes the new model's text under the owner's lifecycle, so each change is set on the view.
 * Links in the text respond to taps, and the text is capped at six lines for any type but FULL,
 * which lifts the cap.
 */
package uk.co.valroro.widgets.paragraph

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import uk.co.valroro.theme.widget.text.DTextView

/** A post's text: a few lines on the wall ([SHORT]), all of it where the post is read ([FULL]). */
class ParagraphWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DTextView(context, attrs), Bindable<ParagraphWidgetVM> {
    override var vm: ParagraphWidgetVM? = null
    private val observer = Observer<CharSequence?> { text = it }

    init {
        movementMethod = LinkMovementMethod.getInstance()
        setParagraphType(SHORT)
    }

    fun setParagraphType(type: Int) {
        maxLines = if (type == FULL) Int.MAX_VALUE else SHORT_LINES
    }

    override fun bind(owner: LifecycleOwner, vm: ParagraphWidgetVM) {
        // Without unbinding first, the previous model's text would keep reaching the same
        // observer.
        unbind()
        this.vm = vm
        vm.text.observe(owner, observer)
    }

    override fun unbind() {
        vm?.text?.removeObserver(observer)
        vm = null
    }

    companion object {
        const val SHORT = 1
        const val FULL = 2
        private const val SHORT_LINES = 6
    }
}
