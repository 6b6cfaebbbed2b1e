/*
 * The replies version of the load-more row, using the same layout, observers and bind/unbind order
 * as LoadMoreCommentsView. It differs in its text and an indented button. Taps go to
 * NextRepliesViewModel.requestMore, while the loading and count LiveData switch between button and
 * spinner and fill the count into the label.
 */
package app.comments.input

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import app.mvvm.observerOf
import visibility.visible
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import app.paywall.ViewIds
import mentions.dpToPx

class LoadMoreRepliesView : FrameLayout, Bindable<NextRepliesViewModel> {

    override var vm: NextRepliesViewModel? = null

    private val loaderObserver = observerOf(::loaderVisibility)
    private val countObserver = observerOf(::setCount)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, set: AttributeSet?, styleAttr: Int) : super(context, set, styleAttr) {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.load_more_comments, this, true)
        val dtv = findViewById<DTextView>(ViewIds.view_previous_comments_button)
        dtv.text = context.getString(R.string.view_next_replies)
        // This local shadows the view's own layoutParams. The cast holds only while the button's
        // parent in the layout is a RelativeLayout; otherwise it throws ClassCastException.
        val layoutParams = dtv.layoutParams as RelativeLayout.LayoutParams
        // The margin is set in the constructor, before the first layout pass, so that pass already
        // uses it. The 56 dp are converted to pixels and truncated toward zero.
        layoutParams.leftMargin = dpToPx(56).toInt()
        setOnClickListener { vm?.requestMore() }
    }

    override fun unbind() {
        vm?.loadingState?.removeObserver(loaderObserver)
        vm?.countState?.removeObserver(countObserver)
        vm = null
    }

    fun loaderVisibility(loading: Boolean) {
        findViewById<DTextView>(ViewIds.view_previous_comments_button).visible(!loading)
        findViewById<ProgressBar>(ViewIds.view_previous_comments_button_progress).visible(loading)
    }

    override fun bind(owner: LifecycleOwner, vm: NextRepliesViewModel) {
        this.vm = vm
        vm.loadingState.observe(owner, loaderObserver)
        vm.countState.observe(owner, countObserver)
    }

    private fun setCount(count: Int) {
        findViewById<DTextView>(ViewIds.view_previous_comments_button).text = context.getString(R.string.view_next_replies, count.toString())
    }
}
