/*
 * Shows a three-dots icon whose tint, enabled flag, spinner and popup follow the DotMenuState of a
 * bound DotMenuViewModel. Taps anywhere on the widget go to vm.onDotsClick(). Choosing a popup
 * item sends the fragment manager, the selected flag, the item and the icon's screen position to
 * vm.showMenu. bind replaces any earlier binding, and child views come from a per-widget cache.
 */
package uk.co.valroro.widgets.dotmenu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import theme.theme
import theme.withAlpha
import app.paywall.ViewIds
import dotmenu.DotMenuState
import dotmenu.DotMenuViewModel
import dotmenu.MenuItem2
import dotmenu.MenuPopup
import app.mvvm.Bindable
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.image.DImageView
import app.util.findFragmentManager
import app.util.setTint

class DotMenuWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle),
    Bindable<DotMenuViewModel> {

    /**
     * isEnabled is checked before isLoading, so a disabled state that is also loading shows the
     * icon rather than the spinner. The theme colour "post_detail" is drawn at alpha 1 when
     * enabled and 0.3 when disabled.
     */
    private fun setDotMenu(state: DotMenuState?) {
        state?.let {
            val color = withAlpha(
                context.theme().get("post_detail"),
                if (state.isEnabled) 1f else .3f
            )
            val imageView = findChildView<DImageView>(ViewIds.post_dropdown_icon)!!

            setTint(imageView, color)

            imageView.isEnabled = state.isEnabled

            if (!state.isEnabled) {
                findChildView<ProgressBar>(ViewIds.dots_progress)!!.visibility = View.GONE
                imageView.visibility = View.VISIBLE
            } else if (state.isLoading) {
                showLoading()
            } else {
                showMenuItems(state.isSelected, state.items)
            }
        }
    }

     override var vm: DotMenuViewModel? = null
    /**
     * unbind removes this same instance, so it must not be replaced.
     */
    val stateObserver = Observer<DotMenuState> { state -> setDotMenu(state) }

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.widget_three_dots, this, true)

        // The listener sits on the whole FrameLayout, not only on the icon.
        setOnClickListener { onDotsClick(it) }
    }

    override fun bind(owner: LifecycleOwner, vm: DotMenuViewModel) {
        unbind()

        this.vm = vm

        vm.state().observe(owner, stateObserver)
    }

    override fun unbind() {
        vm?.state()?.removeObserver(stateObserver)
        vm = null
    }

    /**
     * The spinner is hidden and the icon restored before the empty check, so an empty list still
     * resets the view but opens no popup. Each ready state with items opens a new popup.
     */
    fun showMenuItems(selected: Boolean?, items: MutableList<MenuItem2>) {
        findChildView<ProgressBar>(ViewIds.dots_progress)!!.visibility = View.GONE
        findChildView<DImageView>(ViewIds.post_dropdown_icon)!!.visibility = View.VISIBLE

        if (items.size == 0) {
            return
        }

        // The icon's on-screen x and y are read when the item is picked. If no fragment manager is
        // found, the pick is dropped.
        MenuPopup().show(this, items) { item ->
            val xy = IntArray(2)

            findChildView<DImageView>(ViewIds.post_dropdown_icon)!!.getLocationOnScreen(xy)


            findFragmentManager()?.let { fm ->
                vm?.showMenu(fm, selected, item, xy)
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift while the
     * spinner shows.
     */
    fun showLoading() {
        findChildView<ProgressBar>(ViewIds.dots_progress)!!.visibility = View.VISIBLE
        findChildView<DImageView>(ViewIds.post_dropdown_icon)!!.visibility = View.INVISIBLE
    }

    private fun onDotsClick(v: View) {
        vm?.onDotsClick()
    }
    /**
     * Property initialisers run in declaration order, so this is assigned only after init. init
     * does not call findChildView, and it must stay that way.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Works the same way as in ButtonWidget: only non-null lookups are cached.
     */
    protected fun <T : View> findChildView(childId: Int): T? {
        return viewCache[childId] as? T
            ?: run {
                val view = findViewById<T?>(childId)

                if (null != view) {
                    viewCache[childId] = view
                }

                view
            }
    }
}
