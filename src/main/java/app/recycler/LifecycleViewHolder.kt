/*
 * Gives each RecyclerView row its own lifecycle, so observers bound with the holder as owner
 * follow that row. Explicit create, start, stop and destroy calls set the LifecycleRegistry state.
 * The first start() after create() jumps straight to RESUMED, and later starts stop at STARTED.
 */
package app.recycler

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView

open class LifecycleViewHolder(
    root: View
) : RecyclerView.ViewHolder(root), LifecycleOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)

    // Set by create(); the next start() goes straight to RESUMED
    private var resumeOnStart = false

    init {
        lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
    }

    /**
     * Example: create() then start() gives CREATED then RESUMED. A later stop() then start() gives
     * CREATED then STARTED, because the flag was cleared.
     */
    fun start() {
        if (resumeOnStart) {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
            resumeOnStart = false
            return
        }
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    fun create() {
        resumeOnStart = true
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    fun stop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    fun destroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry
}
