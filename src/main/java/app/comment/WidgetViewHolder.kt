/*
 * Adapts a view that is also Bindable to ViewWrapper, returning the same view as both view and
 * binder.
 */
package app.comment

import android.view.View
import app.mvvm.Bindable
import app.recycler.ViewWrapper
import app.viewmodel.Identifiable

class WidgetViewHolder<VM : Identifiable, out V : View>(private val view: V) : ViewWrapper where V : Bindable<VM>{
    override fun getView(): View = view

    override fun getBinder()= view as Bindable<Identifiable>

}
