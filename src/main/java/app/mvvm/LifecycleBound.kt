package app.mvvm

import androidx.lifecycle.LifecycleOwner

/** Something whose work lives as long as a lifecycle owner. */
interface LifecycleBound {
    /** A fragment's view's lifecycle (its observers end with its view), else the owner's own. */
    val lifecycleOwner: LifecycleOwner get() = (this as? androidx.fragment.app.Fragment)?.viewLifecycleOwner ?: this as LifecycleOwner
}
