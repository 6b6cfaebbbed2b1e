/*
 * Pages through a post's media in a ViewPager, with left and right arrow buttons and a dot
 * indicator, fed by MediaState from a bound PostMediaStore. onFinishInflate builds the views, so
 * the lateinit fields are set only after that runs. New state passes through setMediaList into the
 * adapter, and notifyDataSetChanged then reaches the indicator's observers. Scrolling and data
 * changes call updateArrowVisibility, which shows the arrows that apply and fades them out. All
 * fades are kept in pendingAnimators and cancelled whenever the arrows are worked out again, new
 * media arrive, or the widget is unbound.
 */
package uk.co.valroro.widgets.image

import android.app.Application
import android.content.Context
import android.database.DataSetObserver
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import theme.withAlpha
import mentions.dpToPx
import drawables.BackgroundDrawableFactory
import listeners.PageChangeListener
import me.relex.circleindicator.CircleIndicator
import postmedia.MediaState
import postmedia.PostMediaPagerAdapter
import postmedia.PostMediaStore
import app.mvvm.Bindable
import top.defaults.drawabletoolbox.DrawableBuilder
import app.ui.ThemeColor
import uk.co.valroro.lippert.R

class ImageHorizontalListWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ConstraintLayout(context, attrs, defStyle), Bindable<PostMediaStore>, PageChangeListener {

    override var vm: PostMediaStore? = null

    private lateinit var leftArrow: View
    private lateinit var rightArrow: View
    private lateinit var dotsIndicator: CircleIndicator
    private lateinit var imagePager: ViewPager

    /**
     * updateArrowVisibility clears this before adding, so after it runs at most two fades are
     * pending.
     */
    private val pendingAnimators: MutableList<ViewPropertyAnimator> = mutableListOf()

    private val pagerAdapter = PostMediaPagerAdapter(context)
    /**
     * Null states are ignored.
     */
    private val mediaObserver = Observer<MediaState> { media -> media?.let { setMediaList(it) } }

    /**
     * Only an explicit true from setItems calls notifyDataSetChanged. That call fires the
     * count-based observer from setupIndicator, which overrides showDots. For example, with
     * showDots true and one new item, the dots still end up GONE.
     */
    private fun setMediaList(media: MediaState) {
        cancelAnimators()

        val changed = pagerAdapter.setItems(media.items)

        dotsIndicator.visibility = if (media.showDots) View.VISIBLE else View.GONE

        if (changed == true) {
            pagerAdapter.notifyDataSetChanged()
        }

        updateArrowVisibility()
    }

    /**
     * The adapter gets the owner before observe. A started owner can receive the current value
     * during observe, so the adapter already has it when items arrive.
     */
    override fun bind(owner: LifecycleOwner, vm: PostMediaStore) {
        unbind()
        this.vm = vm
        pagerAdapter.lifecycleOwner = owner
        vm.getState().observe(owner, mediaObserver)
    }

    override fun unbind() {
        cancelAnimators()
        vm?.getState()?.removeObserver(mediaObserver)
        vm = null
    }

    fun cancelAnimators() {
        for (anim in pendingAnimators) {
            anim.cancel()
        }
        pendingAnimators.clear()
    }

    /**
     * Alpha is reset to 1. After 2000 ms the arrow fades to 0 over 600 ms.
     */
    fun fadeOutArrow(view: View) {
        view.alpha = 1f

        pendingAnimators.add(
            view.animate().alpha(0f).setStartDelay(2000).setDuration(600).setListener(
                FadeOutListener(view)
            )
        )
    }

    /**
     * The layout is attached to this widget, and the four ids must exist in it, or the lateinit
     * reads fail.
     */
    fun inflateViews() {
        inflate(context, R.layout.widget_image_horizontal_list, this)
        leftArrow = findViewById(R.id.content_image_container_left_arrow)
        rightArrow = findViewById(R.id.content_image_container_right_arrow)
        dotsIndicator = findViewById(R.id.dots_indicator)
        imagePager = findViewById(R.id.image_horizontal_list)
    }

    /**
     * setupPager must have set the adapter before setViewPager runs. The library's observer keeps
     * the dot count right, and the second observer shows the dots only for more than one page: a
     * count of 1 gives GONE, 3 gives VISIBLE.
     */
    fun setupIndicator() {
        val indicator = findViewById<CircleIndicator>(R.id.dots_indicator)

        indicator.setViewPager(imagePager)
        pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver())

        // Extra observer to hide indicator when there is at most one page
        pagerAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                val itemCount = imagePager.adapter?.count ?: 0

                indicator.visibility = if (itemCount > 1) View.VISIBLE else View.GONE
            }
        })

        val tintColor = ThemeColor.POST_TINT.colorInt(context)
        val textColor = ThemeColor.POST_TEXT.colorInt(context)

        indicator.tintIndicator(tintColor, textColor)
    }

    /**
     * With clickListener set to this, the adapter reaches onPageChanged, which forwards the
     * position to vm.onItemClicked. Every scroll frame calls updateArrowVisibility, which restarts
     * the fade.
     */
    fun setupPager() {
        pagerAdapter.clickListener = this

        imagePager.setAdapter(pagerAdapter)
        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                updateArrowVisibility()
            }
        })
    }

    /**
     * Both arrows are given the same Drawable instance.
     */
    fun setupArrows() {
        val factory = ApplicationBackgroundFactory(context.applicationContext as Application)
        val background = factory.createBackground()

        leftArrow.background = background
        rightArrow.background = background

        leftArrow.setOnClickListener { onLeftArrowClick(it) }
        rightArrow.setOnClickListener { onRightArrowClick(it) }
    }

    /**
     * Views must be inflated before any lateinit use, and the pager set up before the indicator.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        inflateViews()
        setupArrows()
        setupPager()
        setupIndicator()
    }


    /**
     * last comes from the store's count, not the adapter's. With no vm it counts as 1 item, so
     * last is 0 and the right arrow is hidden. With 3 items, page 1 shows both arrows and page 2
     * shows only the left. A count of 0 gives -1, which hides the right arrow.
     */
    fun updateArrowVisibility() {
        cancelAnimators()

        if (imagePager!!.currentItem > 0) {
            leftArrow.visibility = View.VISIBLE
            fadeOutArrow(leftArrow)
        } else {
            leftArrow.visibility = View.GONE
        }

        val last = (vm?.getItemCount() ?: 1) - 1

        if (imagePager!!.currentItem < last) {
            rightArrow.visibility = View.VISIBLE
            fadeOutArrow(rightArrow)
        } else {
            rightArrow.visibility = View.GONE
        }
    }

    override fun onPageChanged(position: Int) {
        vm?.onItemClicked(position)
    }

    /**
     * The index is clamped at 0, so page 0 stays at 0.
     */
    private fun onLeftArrowClick(v: View) {
        imagePager.currentItem = Math.max(0, imagePager.currentItem - 1)
    }

    /**
     * The clamp uses the adapter's count. With 3 pages, page 2 stays at min(2, 3) = 2.
     */
    private fun onRightArrowClick(v: View) {
        imagePager.currentItem = Math.min(
            pagerAdapter.count - 1,
            imagePager.currentItem + 1
        )
    }

    /**
     * Stacks a translucent oval under an oval in the post background colour. s is 2dp rounded up
     * to whole pixels, for example 3 px at density 1.5. The lower layer is inset s only on the
     * left and top. The upper layer is inset s on every side, so the lower oval shows as an s-wide
     * rim on the right and bottom.
     */
    private class ApplicationBackgroundFactory(private val application: Application) : BackgroundDrawableFactory {
        override fun createBackground(): Drawable {
            val sizeInt = Math.ceil(dpToPx(application, 2).toDouble()).toInt()
            val strokeDrawable =
                DrawableBuilder().oval()
                    .solidColor(withAlpha(0, 0.1f))
                    .build()
            val bgColor = ThemeColor.POST_BACKGROUND.colorInt(application)
            val mainDrawable =
                DrawableBuilder().oval()
                    .solidColor(bgColor)
                    .build()

            val layerDrawable = LayerDrawable(
                arrayOf(strokeDrawable, mainDrawable)
            )

            layerDrawable.setLayerInset(0, sizeInt, sizeInt, 0, 0)
            layerDrawable.setLayerInset(1, sizeInt, sizeInt, sizeInt, sizeInt)

            return layerDrawable
        }
    }
}
