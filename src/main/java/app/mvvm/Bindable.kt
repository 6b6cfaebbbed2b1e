/*
 * Contract for views that attach to a view model and later detach.
 */
package app.mvvm

import androidx.lifecycle.LifecycleOwner

interface Bindable<VM> {
  fun bind(owner: LifecycleOwner, vm: VM)

  fun unbind()

  val vm: VM?
}
