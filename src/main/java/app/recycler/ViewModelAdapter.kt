/*
 * Shows a list of view models in a RecyclerView and binds each row's view to its model. The
 * lifecycle owner is held only weakly, so the adapter does not keep it alive. Subclasses create
 * the holders. Window attach and detach events are passed on to the holders' hooks, and setItems
 * swaps in a whole new list.
 */
package app.recycler

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.mvvm.Bindable
import app.viewmodel.Identifiable
import java.lang.ref.WeakReference

abstract class ViewModelAdapter<VM: Identifiable, W, WH: ViewModelViewHolder<VM, W>>(
    ownerHard: LifecycleOwner
) : RecyclerView.Adapter<WH>() where W: View, W: Bindable<VM> {

    private val ownerRef = WeakReference(ownerHard)

    private var items = listOf<VM>()

    override fun onBindViewHolder(holder: WH, position: Int) {
        val owner = this.ownerRef.get()

        // Throws once the owner has been garbage-collected, rather than binding a row with no
        // owner.
        if (owner == null) {
            throw RuntimeException("LIST ERROR: recycler list owner is null")
        }

        val vm = this.items[position]

        holder.bind(owner, vm)
    }

    override fun onViewAttachedToWindow(holder: WH) {
        super.onViewAttachedToWindow(holder)
        holder.attach()
    }

    override fun onViewDetachedFromWindow(holder: WH) {
        super.onViewDetachedFromWindow(holder)
        holder.detach()
    }

    public fun setItems(items: List<VM>) {
        this.items = items
        // There is no diffing, so every visible row is rebound, even ones whose model is
        // unchanged.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
