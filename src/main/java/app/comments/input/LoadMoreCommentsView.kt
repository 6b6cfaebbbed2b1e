/*
 * A full-width row that shows either a load-more-comments button or a spinner, and forwards taps
 * to a NextCommentsViewModel. bind attaches two stored observers to the view-model's loading and
 * count LiveData; unbind removes those same observers, then drops the view-model. Call unbind
 * before binding another view-model, since only the current one's observers get removed.
 */
package app.comments.input

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import app.mvvm.observerOf
import visibility.visible
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView
import app.paywall.ViewIds

class LoadMoreCommentsView : FrameLayout, Bindable<NextCommentsViewModel> {

    override var vm: NextCommentsViewModel? = null

    /**
     * These are kept as fields because removeObserver needs the exact instances that were passed
     * to observe.
     */
    private val loaderObserver = observerOf(::loaderVisibility)
    private val countObserver = observerOf(::setCount)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.load_more_comments, this, true)
        findViewById<DTextView>(ViewIds.view_previous_comments_button).text = context.getString(R.string.view_next_comments)
        // A tap does nothing while unbound; repeated taps are filtered by requestMore.
        setOnClickListener { vm?.requestMore() }
    }

    override fun unbind() {
        // The observers are removed before vm is nulled, because the LiveData can only be reached
        // through it.
        vm?.loadingState?.removeObserver(loaderObserver)
        vm?.countState?.removeObserver(countObserver)
        vm = null
    }

    fun loaderVisibility(loading: Boolean) {
        findViewById<DTextView>(ViewIds.view_previous_comments_button).visible(!loading)
        findViewById<ProgressBar>(ViewIds.view_previous_comments_button_progress).visible(loading)
    }

    override fun bind(owner: LifecycleOwner, vm: NextCommentsViewModel) {

        this.vm = vm

        vm.loadingState.observe(owner, loaderObserver)

        vm.countState.observe(owner, countObserver)
    }

    private fun setCount(count: Int) {
        findViewById<DTextView>(ViewIds.view_previous_comments_button).text = context.getString(R.string.view_next_comments, count.toString())
    }
}
