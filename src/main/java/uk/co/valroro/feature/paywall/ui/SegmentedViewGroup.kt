/*
 * Styles a RadioGroup as a segmented control. styleButtons gives each RadioButton child a
 * state-list background, a checked-dependent text colour and a compound-drawable tint, with corner
 * rounding chosen by the button's position. The one-argument addView runs it again after each add.
 * A CheckedChangeListener, installed at construction, moves a check icon to whichever button is
 * checked and then forwards the change to an optional delegate.
 */
package uk.co.valroro.feature.paywall.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import top.defaults.drawabletoolbox.DrawableBuilder
import paywall.dpToPx
import res.Drawables
import androidx.core.widget.TextViewCompat
import app.ui.ThemeColor

class SegmentedViewGroup(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs) {

    /**
     * Corner radius in whole pixels, worked out from 5 dp the first time it is used.
     */
    private val radius by lazy { 5.dpToPx().toInt() }
    /**
     * Kept as a field so setOnCheckedChangeListenerDelegate can reach the instance that init
     * registers.
     */
    private val checkedListener = CheckedChangeListener()

    init {
        setOnCheckedChangeListener(checkedListener)
    }

    /**
     * A new builder is made on each read, so corner changes made by the create*Drawable methods
     * never carry over into another drawable, and colours are read from the context each time.
     */
    private val checkedState: DrawableBuilder
        get() = DrawableBuilder()
            .rectangle()
            .solidColor(ThemeColor.WALL_DETAIL.colorInt(context))
            .cornerRadius(radius)

    private val normalState: DrawableBuilder
        get() = DrawableBuilder()
            .rectangle()
            .hairlineBordered()
            .strokeColor(ThemeColor.WALL_DETAIL.colorInt(context))
            .cornerRadius(radius)

    /**
     * Checked buttons get WALL_BACKGROUND so they stand out on the solid WALL_DETAIL fill. The
     * state sets are matched in order, so the empty set must come last.
     */
    private val themedTextColor: ColorStateList
        get() = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            ),
            intArrayOf(
                ThemeColor.WALL_BACKGROUND.colorInt(context),
                ThemeColor.WALL_TEXT.colorInt(context)
            )
        )

    fun styleButtons() {
        val radioButtons: List<RadioButton> = (0 until childCount).mapNotNull { getChildAt(it) as? RadioButton }
        // Only RadioButton children are counted. A single button is rounded on all four corners.
        // With two or more, the first loses its right-side radii and the last loses its left-side
        // radii, and every button between them is square. For example, three buttons come out
        // left-rounded, square and right-rounded.
        when (radioButtons.size) {
            0 -> return
            1 -> {
                with(radioButtons.first()) {
                    background = createRoundedDrawable(radius)
                    setTextColor(themedTextColor)
                    TextViewCompat.setCompoundDrawableTintList(this, themedTextColor)
                }
            }
            else -> {
                val firstButton = radioButtons.first()
                val lastButton = radioButtons.last()
                with(firstButton) {
                    background = createEndDrawable()
                    setTextColor(themedTextColor)
                    TextViewCompat.setCompoundDrawableTintList(this, themedTextColor)
                }
                with(lastButton) {
                    background = createStartDrawable()
                    setTextColor(themedTextColor)
                    TextViewCompat.setCompoundDrawableTintList(this, themedTextColor)
                }
                // remove drops the first equal element, so with exactly two buttons nothing is
                // left for the loop.
                radioButtons.toMutableList().apply {
                    remove(firstButton)
                    remove(lastButton)
                }.forEach {
                    it.background = createRoundedDrawable(0)
                    it.setTextColor(themedTextColor)
                    TextViewCompat.setCompoundDrawableTintList(it, themedTextColor)
                }
            }
        }
    }

    /**
     * Only this overload restyles; the other addView overloads don't pass through it.
     */
    override fun addView(child: View) {
        super.addView(child)
        styleButtons()
    }

    fun createRoundedDrawable(radius: Int): Drawable {
        return StateListDrawable().apply {
            // Checked goes first because StateListDrawable uses the first state set that matches,
            // and the empty set matches anything.
            addState(intArrayOf(android.R.attr.state_checked), checkedState.cornerRadius(radius).build())
            addState(intArrayOf(), normalState.cornerRadius(radius).build())
        }
    }

    /**
     * Zeroes the left radii and keeps the right corners rounded; styleButtons uses it for the last
     * button.
     */
    fun createStartDrawable(): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_checked), checkedState.topLeftRadius(0).bottomLeftRadius(0).build())
        addState(intArrayOf(), normalState.topLeftRadius(0).bottomLeftRadius(0).build())
    }

    fun createEndDrawable(): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_checked), checkedState.topRightRadius(0).bottomRightRadius(0).build())
        addState(intArrayOf(), normalState.topRightRadius(0).bottomRightRadius(0).build())
    }

    /**
     * This works as a wrapper to set the listener with
     * our CheckedChangeListener.
     */
    fun setOnCheckedChangeListenerDelegate(listener: ((group: RadioGroup, checkedId: Int) -> Unit)?) {
        // Calling setOnCheckedChangeListener directly would replace checkedListener and stop the
        // icon updates, so callers hand their callback in here instead.
        checkedListener.listener = listener
    }

    /**
     * A custom implementation of the listener
     * used for checking/unchecking the buttons.
     */
    class CheckedChangeListener : RadioGroup.OnCheckedChangeListener {

        // simple cache
        private var checkedDrawable: Drawable? = null
        var listener: ((group: RadioGroup, checkedId: Int) -> Unit)? = null

        /**
         * The icon is loaded once and the same Drawable is reused. Only the button whose id equals
         * checkedId shows it on its left, and every other RadioButton has its compound drawables
         * cleared. The delegate runs after the icons are updated.
         */
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            val context = group.context

            if (checkedDrawable == null) {
                checkedDrawable = ContextCompat.getDrawable(context, Drawables.checkedIcon)
            }

            (0 until group.childCount).forEach {
                val button = group.getChildAt(it) as? RadioButton ?: return@forEach

                if (button.id == checkedId) {
                    button.setCompoundDrawablesWithIntrinsicBounds(checkedDrawable, null, null, null)
                } else {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
            }

            listener?.invoke(group, checkedId)
        }
    }
}
