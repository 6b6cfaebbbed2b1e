/*
 * Shows the row that loads earlier comments for a bound ReplyThread. bind writes the thread's
 * count into the button label and observes its loadingState, which swaps the button for a spinner
 * while loading. A tap calls requestMore, which ReplyThread ignores while a load is already
 * running. unbind should run before the view is bound again, so the observer is removed from the
 * old thread's LiveData.
 */
package app.comments.input

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import app.mvvm.observerOf
import app.paywall.ViewIds
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import visibility.visible

/** The row above the comments shown that loads the earlier ones (a ReplyThread); a tap asks for them. */
class CommentFooterView(context: Context) : FrameLayout(context), Bindable<ReplyThread> {
    override var vm: ReplyThread? = null
    /**
     * The same observer instance is used in bind and unbind, so unbind removes exactly the
     * observer that bind added.
     */
    private val loaderObserver = observerOf(::loaderVisibility)

    private fun loaderVisibility(loading: Boolean) {
        findViewById<DTextView>(ViewIds.view_previous_comments_button).visible(!loading)
        findViewById<ProgressBar>(ViewIds.view_previous_comments_button_progress).visible(loading)
    }

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(context).inflate(R.layout.load_more_comments, this, true)
        setOnClickListener { vm?.requestMore() }
    }

    override fun bind(owner: LifecycleOwner, vm: ReplyThread) {
        this.vm = vm
        findViewById<DTextView>(ViewIds.view_previous_comments_button).text = context.getString(R.string.view_previous_comments, vm.count.toString())
        vm.loadingState.observe(owner, loaderObserver)
    }

    override fun unbind() {
        vm?.loadingState?.removeObserver(loaderObserver)
        vm = null
    }
}
