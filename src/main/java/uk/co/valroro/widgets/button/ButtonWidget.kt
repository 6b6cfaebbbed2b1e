/*
 * Inflates a layout holding a text view and shows on it the name of the latest ButtonData from the
 * bound ButtonStateHolder's getButtons() LiveData. Taps on that text go to vm.dispatch(). bind
 * drops any earlier binding first, so only one state holder is observed at a time, and child views
 * are looked up through a per-widget cache.
 */
package uk.co.valroro.widgets.button

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.button.ButtonData
import app.button.ButtonStateHolder
import app.paywall.ViewIds
import app.mvvm.Bindable
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.text.DTextView

class ButtonWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle), Bindable<ButtonStateHolder> {

    /**
     * A null value leaves the text as it was.
     */
    private fun setButton(button: ButtonData?) {
        button?.let {
            findChildView<DTextView>(ViewIds.button_text)!!.text = button.name
        }
    }

    override var vm: ButtonStateHolder? = null
    private val buttonObserver = Observer<ButtonData> { button -> setButton(button) }

    // Set up before init, which already looks up child views
    private var viewCache: MutableMap<Int, View> = mutableMapOf()

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.widget_button, this, true)

        findChildView<DTextView>(ViewIds.button_text)!!.setOnClickListener { onButtonClick(it) }
    }

    /**
     * unbind runs first so the same observer instance is never attached to two holders. Updates
     * then follow the owner's lifecycle.
     */
    override fun bind(owner: LifecycleOwner, vm: ButtonStateHolder) {
        unbind()
        this.vm = vm
        vm.getButtons().observe(owner, buttonObserver)
    }

    override fun unbind() {
        vm?.getButtons()?.removeObserver(buttonObserver)
        vm = null
    }

    /**
     * If nothing is bound, a tap does nothing.
     */
    private fun onButtonClick(v: View) {
        vm?.dispatch()
    }

    /**
     * Returns the cached view when one is stored for the id. Otherwise it calls findViewById and
     * caches only non-null results, so a missing id is searched again on the next call.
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
