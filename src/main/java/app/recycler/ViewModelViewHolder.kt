/*
 * Holds one bindable view. bind() clears any model left over from a recycled row before binding
 * the new one. attach and detach are empty hooks that the adapter calls.
 */
package app.recycler

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import app.viewmodel.Identifiable

abstract class ViewModelViewHolder<VM: Identifiable, W>(
   val view: W
) : LifecycleViewHolder(view) where W: View, W: Bindable<VM> {

    open fun bind(owner: LifecycleOwner, vm: VM) {
        view.unbind()
        view.bind(owner, vm)
    }

    open fun attach() {
    }

    open fun detach() {
    }
}
