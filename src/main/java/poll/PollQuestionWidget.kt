/*
 * Shows one poll answer by following a QuestionPresenter's LiveData state after bind and redrawing
 * the bar, label, weight and enabled state on each change. Taps go to whichever presenter is
 * bound, and unbind stops the observing.
 */
package poll

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import kotlin.math.roundToInt
import uk.co.valroro.lippert.R

/** One answer of a poll: its text over a bar as long as its share of the votes; the member's own in bold. */
class PollQuestionWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), Bindable<QuestionPresenter> {
    override var vm: QuestionPresenter? = null
    private val bar: ProgressBar
    private val text: TextView
    /**
     * One observer instance is kept so that unbind removes exactly the observer that bind added.
     */
    private val observer = Observer<QuestionState> { show(it) }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_poll_question, this, true)
        bar = findViewById(R.id.poll_question_bar)
        text = findViewById(R.id.poll_question_text)
        setOnClickListener { vm?.onClicked() }
    }

    private fun show(state: QuestionState) {
        // The percentage is treated as a fraction, so 0.375 × 100 rounds to 38; that one number
        // both fills the bar and goes into the label.
        val percent = (state.percentage * 100).roundToInt()
        bar.progress = percent
        text.text = context.getString(R.string.poll_answer, state.text, percent)
        text.setTypeface(null, if (state.voted) Typeface.BOLD else Typeface.NORMAL)
        isEnabled = state.enabled
    }

    override fun bind(owner: LifecycleOwner, vm: QuestionPresenter) {
        // Drops any earlier presenter first, so a reused view never follows two states at once.
        unbind()
        this.vm = vm
        vm.state().observe(owner, observer)
    }

    override fun unbind() {
        vm?.state()?.removeObserver(observer)
        vm = null
    }
}
