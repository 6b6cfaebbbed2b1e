/*
 * Shows a poll as a list of option rows plus a status message, kept in step with a PollPresenter's
 * LiveData. bind registers two observers on the given owner: each state emission goes through
 * onStateChanged, which skips a state equal to the last one drawn and otherwise calls render.
 * render reuses, creates or removes PollQuestionWidget rows keyed by option id, then chooses the
 * children of the view switcher and the message switcher from the poll status. An emission from
 * onShouldRefresh only shakes the message area. bind calls unbind first, so a previous presenter's
 * observers are dropped before the new ones are added.
 */
package uk.co.valroro.widgets.poll

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewAnimator
import android.widget.ViewSwitcher

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import app.ui.ThemeColor

import poll.PollPresenter
import poll.PollQuestionWidget
import poll.PollState
import poll.PollStatus

import kotlin.math.roundToInt

import app.mvvm.Bindable

import top.defaults.drawabletoolbox.DrawableBuilder

import uk.co.valroro.disciple.core.repository.posts.model.value.PollDisplayState
import uk.co.valroro.lippert.R

import mentions.dpToPx

/**
 * A drop in solution for showing polls without having to worry about the various states of being displayed.
 */
class PollWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), Bindable<PollPresenter> {
    override var vm: PollPresenter? = null
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Last state drawn, compared with equals, so an equal emission does not rebuild or rebind any
     * rows.
     */
    private var lastState: PollState? = null
    private val stateObserver = Observer<PollState> { state -> onStateChanged(state) }
    private val errorObserver = Observer<Boolean> { shake() }

    /**
     * Rows keyed by the option key from state.questions. A row is added to questionsContainer only
     * when first created, so a reused row keeps its original position even if the options come
     * back in a new order.
     */
    private val optionViews = mutableMapOf<Long, PollQuestionWidget>()

    private val questionsContainer: ViewGroup
    private val resultsContainer: ViewGroup
    private val resultsAnnouncedText: TextView
    private val viewSwitcher: ViewSwitcher
    private val messageSwitcher: ViewAnimator

    init {
        inflate(context, R.layout.widget_wall_post_poll, this)
        orientation = VERTICAL
        questionsContainer = findViewById(R.id.poll_questions)
        resultsContainer = findViewById(R.id.poll_results)
        resultsAnnouncedText = findViewById(R.id.poll_results_announced)
        viewSwitcher = findViewById(R.id.poll_view_switcher)
        messageSwitcher = findViewById(R.id.results_message_switcher)
        resultsContainer.background = getPollQuestionSolid()
        // Tapping the message area asks the presenter to refresh, and tapping the results panel
        // forwards a skip-vote click; both do nothing while no presenter is bound.
        messageSwitcher.setOnClickListener { vm?.refresh() }
        resultsContainer.setOnClickListener { vm?.onSkipVoteClicked() }
    }

    /**
     * Builds a rounded rectangle filled with the POST_TINT theme colour, with 2dp corners and a
     * 4dp inset on every side.
     */
    private fun getPollQuestionSolid(): Drawable {
        return DrawableBuilder()
                .rectangle()
                .cornerRadius(context.dpToPx(2).toInt())
                .solidColor(ThemeColor.POST_TINT.colorInt(context))
                .inset(context.dpToPx(4).toInt())
                .build()
    }

    /**
     * Removes the observers from the current presenter, if any. lifecycleOwner and lastState are
     * left as they are.
     */
    override fun unbind() {
        vm?.onStateChanged()?.removeObserver(stateObserver)
        vm?.onShouldRefresh()?.removeObserver(errorObserver)
        vm = null
    }

    fun render(owner: LifecycleOwner, state: PollState) {
        val loadedOptions = mutableSetOf<Long>()
        state.questions.forEach { option ->
            // See if the vote option already exists, if not create.
            val optionView = optionViews[option.key]?.apply { unbind() } ?: let {
                PollQuestionWidget(context)
                        .also { view ->
                            val height = context.dpToPx(44).roundToInt()
                            val params = MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                            params.bottomMargin = context.dpToPx(7).roundToInt()
                            view.layoutParams = params
                            questionsContainer.addView(view)
                            optionViews[option.key] = view
                        }
            }
            optionView.bind(owner, option.value)
            loadedOptions.add(option.key)
        }

        // Let's remove options which have been removed from the poll.
        val toBeRemoved = optionViews.keys.filter { !loadedOptions.contains(it) }
        toBeRemoved.forEach { key ->
            questionsContainer.removeView(optionViews[key])
            optionViews.remove(key)
        }

        // Child 1 of viewSwitcher is shown only for the hidden-results status; every other status
        // shows child 0.
        when (state.status) {
            PollStatus.SHOW_SELECTION -> {
                viewSwitcher.displayedChild = 0
                showDisplayState(messageSwitcher, PollDisplayState.VOTE_FOR)
            }
            PollStatus.SHOW_RESULT -> {
                viewSwitcher.displayedChild = 0
                showDisplayState(messageSwitcher, PollDisplayState.VOTED_RESULTS)
            }
            PollStatus.SHOW_RESULT_WITH_RETURN -> {
                viewSwitcher.displayedChild = 0
                showDisplayState(messageSwitcher, PollDisplayState.CANT_SEE_RESULTS_UNTIL_VOTE)
            }
            PollStatus.SHOW_POLL_HIDDEN_STATUS -> {
                // A null announcedText sets the text to null rather than formatting the string.
                resultsAnnouncedText.text = state.announcedText?.let {
                    context.getString(R.string.poll_results_announced, it)
                }
                viewSwitcher.displayedChild = 1
                showDisplayState(messageSwitcher, PollDisplayState.VOTED_NO_RESULTS)
            }
            PollStatus.SHOW_POLL_CLOSED -> {
                viewSwitcher.displayedChild = 0
                showDisplayState(messageSwitcher, PollDisplayState.FINISHED)
            }
            // A null status leaves both switchers showing whatever they showed before.
            null -> {
            }
        }
    }

    /**
     * Relies on the enum's ordinal matching the order of the animator's children. For example, a
     * constant with ordinal 2 shows the third child, so reordering either the enum or the layout
     * changes what is shown.
     */
    fun showDisplayState(animator: ViewAnimator, state: Enum<*>) {
        animator.displayedChild = state.ordinal
    }

    override fun bind(owner: LifecycleOwner, vm: PollPresenter) {
        unbind()
        this.vm = vm
        this.lifecycleOwner = owner
        vm.onStateChanged().observe(owner, stateObserver)
        vm.onShouldRefresh().observe(owner, errorObserver)
    }

    /**
     * Does nothing until bind has stored an owner, or when the state is null. lastState is updated
     * only after render returns.
     */
    fun onStateChanged(state: PollState?) {
        val owner = lifecycleOwner
        if (owner != null && state != null) {
            if (lastState == state) {
                return
            }
            render(owner, state)
            lastState = state
        }
    }

    fun shake() {
        shakeView(messageSwitcher)
    }

    /**
     * Loads the shake animation again on every call and starts it on the given view.
     */
    fun shakeView(view: View) {
        val shake = AnimationUtils.loadAnimation(view.context, R.anim.shake)
        view.startAnimation(shake)
    }
}
