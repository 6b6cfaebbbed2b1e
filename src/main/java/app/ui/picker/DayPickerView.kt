/*
 * A ViewGroup that holds a paged month list with previous and next arrow buttons drawn over the
 * month header. initViews, called from init, creates the list and arrows and wires their
 * listeners. Page changes from onPageSelected and arrow clicks in onClick both move the list and
 * refresh which arrows are visible. onMeasure sizes this view to the list and caps the arrows at
 * that size. onLayout then centers each arrow in the month header row and in the first or last
 * cell column, swapping the arrows when y_2.B reports RTL. dayPicker, previousButton and
 * nextButton are set in initViews and dereferenced with !! everywhere after.
 */
package app.ui.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import app.theme.DisplayUtils
import app.theme.PostColors
import p0.y_2
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.materialdatetimepicker.date.DatePickerController
import uk.co.valroro.theme.widget.materialdatetimepicker.date.DatePickerDialog

/**
 * A view representing a pager for months.
 */
class DayPickerView @JvmOverloads constructor(
    context: Context?, private val controller: DatePickerController,
) : ViewGroup(
    context
), View.OnClickListener, SimpleDayPickerView.OnPageListener {

    private var dayPicker: SimpleDayPickerView? = null
    private var previousButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    /**
     * Throws at construction if context is null.
     */
    private val colors = PostColors(context!!)

    /**
     * Property initializers and init blocks run in declaration order, so colors already exists
     * when initViews tints the arrows.
     */
    init {
        initViews()
    }

    /**
     * Initialize the day picker, next arrow, previous arrow, and previous/next buttons.
     */
    fun initViews() {
        // The list is added first, so it sits at index 0 and is drawn under the arrows added
        // later.
        dayPicker = MonthPickerListView(context, controller)
        dayPicker?.also {
            addView(it)
        }


        // The layout is inflated into a detached group and each child is moved into this view. A
        // view must leave its old parent before it can be added here. Index 0 is always taken
        // because each removal shifts the rest down.
        val left = LayoutInflater.from(context)
            .inflate(R.layout.mdtp_daypicker_group, this, false) as ViewGroup
        while (left.childCount > 0) {
            val view = left.getChildAt(0)
            left.removeViewAt(0)
            addView(view)
        }

        // These lookups succeed only because the arrows were just moved into this view.
        previousButton = findViewById(R.id.mdtp_previous_month_arrow)
        nextButton = findViewById(R.id.mdtp_next_month_arrow)
        previousButton?.setColorFilter(colors.tint())
        nextButton?.setColorFilter(colors.tint())

        // Version 1 gives both arrows a minimum size of 16dp.
        if (controller.version === DatePickerDialog.Version.VERSION_1) {
            val dimensionPixelSize = DisplayUtils.dpToPx(16f, resources)
            previousButton?.minimumHeight = dimensionPixelSize
            previousButton?.minimumWidth = dimensionPixelSize
            nextButton?.minimumHeight = dimensionPixelSize
            nextButton?.minimumWidth = dimensionPixelSize
        }

        previousButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        dayPicker?.setOnPageListener(this)
    }

    override fun onPageSelected(position: Int) {
        updateNavigationButtons(position)
        dayPicker!!.notifyPageChanged()
    }

    fun updateNavigationButtons(position: Int) {
        val dayPicker = dayPicker!!
        // Set visibility of previous/next buttons based on currently visible page.
        val isVertical =
            controller.scrollOrientation === DatePickerDialog.ScrollOrientation.HORIZONTAL
        val hasPrevious = position > 0
        val hasNext = position < dayPicker.count - 1

        // INVISIBLE instead of GONE keeps the arrows measured and laid out, which onLayout relies
        // on.
        previousButton!!.visibility = if (isVertical && hasPrevious) VISIBLE else INVISIBLE
        nextButton!!.visibility = if (isVertical && hasNext) VISIBLE else INVISIBLE
    }

    /**
     * Set which page is currently shown.
     *
     * @param index The page to show.
     */
    fun setCurrentPage(index: Int) {
        dayPicker!!.goToPage(index)
    }

    fun refresh() {
        dayPicker!!.reset()
    }

    override fun onClick(v: View) {
        val direction: Int
        if (nextButton === v) {
            direction = 1
        } else if (previousButton === v) {
            direction = -1
        } else {
            return
        }
        val dayPicker = dayPicker!!
        // From the most visible page, a click on next at page 3 targets page 4. With count 5, next
        // at page 4 targets 5, which is out of range, so the click does nothing.
        val nextVisiblePosition = dayPicker.mostVisiblePosition + direction
        if (nextVisiblePosition >= 0 && nextVisiblePosition < dayPicker.count) {
            dayPicker.v1(nextVisiblePosition)
            // Arrow visibility follows the target page right away instead of waiting for
            // onPageSelected.
            updateNavigationButtons(nextVisiblePosition)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftVisibleButton: ImageButton?
        val rightVisibleButton: ImageButton?
        if (y_2.B(this) == LAYOUT_DIRECTION_RTL) {
            leftVisibleButton = nextButton
            rightVisibleButton = previousButton
        } else {
            leftVisibleButton = previousButton
            rightVisibleButton = nextButton
        }
        // Version 1 puts the list at the top, and other versions push it down by a dimension
        // resource.
        val paddingTop =
            if (controller.version == DatePickerDialog.Version.VERSION_1) 0 else context.resources.getDimensionPixelSize(
            R.dimen.mdtp_date_picker_view_animator_padding_v2
            )
        val childWidth = right - left
        val childHeight = bottom - top
        val dayPicker = this.dayPicker!!
        dayPicker.layout(0, paddingTop, childWidth, childHeight)
        // The list's first child must be a MonthView, otherwise this cast throws.
        val monthView = dayPicker.getChildAt(0) as MonthView
        val monthHeight = monthView.monthHeight
        val cellWidth = monthView.cellWidth
        val monthPaddingRight = monthView.edgePadding

        var buttonHeight = leftVisibleButton!!.measuredHeight
        var buttonWidth = leftVisibleButton.measuredWidth
        // Centers the arrow vertically in the month header. With monthHeight 48, buttonHeight 24
        // and no paddings, its top is at 12.
        val paddingTop2 = monthView.paddingTop + paddingTop + (monthHeight - buttonHeight) / 2
        // Centers the arrow horizontally in the first cell column after the edge padding. With
        // cellWidth 40, buttonWidth 24 and edgePadding 8, its left is at 16.
        val normalizedPaddingLeft = (cellWidth - buttonWidth) / 2 + monthPaddingRight
        leftVisibleButton.layout(
            normalizedPaddingLeft,
            paddingTop2,
            normalizedPaddingLeft + buttonWidth,
            paddingTop2 + buttonHeight
        )

        buttonHeight = rightVisibleButton!!.measuredHeight
        buttonWidth = rightVisibleButton.measuredWidth
        val paddingTop3 = paddingTop + monthView.paddingTop + (monthHeight - buttonHeight) / 2
        // Mirrors the left arrow with 2 extra pixels. With the same numbers this gives 18, so the
        // arrow spans childWidth - 42 to childWidth - 18.
        val paddingRight = (cellWidth - buttonWidth) / 2 + monthPaddingRight + 2
        rightVisibleButton.layout(
            childWidth - paddingRight - buttonWidth,
            paddingTop3,
            childWidth - paddingRight,
            paddingTop3 + buttonHeight
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dayPicker = dayPicker!!
        // This view takes exactly the list's measured size and state.
        measureChild(dayPicker, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(dayPicker.measuredWidthAndState, dayPicker.measuredHeightAndState)

        val dayPickerMeasuredWidth = dayPicker.measuredWidth
        val dayPickerMeasuredHeight = dayPicker.measuredHeight
        // The arrows may use up to the list's size in each direction but no more.
        val exactlyMeasureSpecWidth =
            MeasureSpec.makeMeasureSpec(dayPickerMeasuredWidth, MeasureSpec.AT_MOST)
        val exactlyMeasureSpecHeight =
            MeasureSpec.makeMeasureSpec(dayPickerMeasuredHeight, MeasureSpec.AT_MOST)
        previousButton!!.measure(exactlyMeasureSpecWidth, exactlyMeasureSpecHeight)
        nextButton!!.measure(exactlyMeasureSpecWidth, exactlyMeasureSpecHeight)
    }

    /**
     * Delegates to the list, so it throws if initViews has not set it.
     */
    fun getMostVisiblePosition() = dayPicker!!.mostVisiblePosition

}
