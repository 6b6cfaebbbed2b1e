package app.mvvm

import androidx.lifecycle.LifecycleOwner

/** Something whose work lives as long as a lifecycle owner. */
interface LifecycleBound {
    val lifecycleOwner: LifecycleOwner
}
