/*
 * Holds a ViewWrapper's view and rebinds it with this holder as LifecycleOwner, unbinding any
 * earlier model first.
 */
package app.recycler

import app.viewmodel.Identifiable

open class WrapperViewHolder(val wrapper: ViewWrapper): LifecycleViewHolder(wrapper.getView()) {

    open fun attach() {
    }

    open fun detach() {
    }

    fun <VM: Identifiable> bind(vm: VM) {
        wrapper.getBinder().unbind()
        wrapper.getBinder().bind(this, vm)
    }
}
