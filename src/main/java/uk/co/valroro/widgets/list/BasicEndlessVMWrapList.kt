package uk.co.valroro.widgets.list

import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.recycler.HasViewModel
import app.recycler.ItemDiffer
import app.recycler.ViewWrapper
import app.recycler.WrapperViewHolder

/**
 * A list of items that each wrap the view model that their row's view binds; [differ] tells which
 * rows changed when the items are set again. Each row has a lifecycle of its own (started while on
 * screen), which ends with the lifecycle that the list observes.
 */
abstract class BasicEndlessVMWrapList<W : ViewWrapper, VM : HasViewModel>(private val differ: ItemDiffer<VM>) :
    RecyclerView.Adapter<WrapperViewHolder>(), DefaultLifecycleObserver {

    var items: List<VM> = emptyList()
        @JvmName("currentItems") get
        private set

    private val holders = mutableSetOf<WrapperViewHolder>()

    /** The rows on screen, first to last. */
    var visibleRange = IntRange.EMPTY
        private set

    fun getItems(): List<VM> = items

    /** The row of the item whose view model has [id], or -1. */
    fun positionOf(id: String) = items.indexOfFirst { it.getViewModel().id == id }

    /** The screen's view model that the rows act through. */
    var viewModel: Any? = null
        private set

    fun setViewModel(viewModel: Any?) {
        this.viewModel = viewModel
    }

    /** Shows [newItems]; [animate]: the rows that changed are told apart from the others, else all are redrawn. */
    fun setItems(newItems: List<VM>, animate: Boolean) {
        val old = items
        items = newItems
        if (!animate) return notifyDataSetChanged()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(o: Int, n: Int) = differ.areItemsTheSame(o, old[o], n, newItems[n])
            override fun areContentsTheSame(o: Int, n: Int) = differ.areContentsTheSame(o, old[o], n, newItems[n])
        }).dispatchUpdatesTo(this)
    }

    fun setVisibleRange(first: Int, last: Int) {
        visibleRange = first..last
    }

    /** The holder of a row of [viewType] (RecyclerView.Adapter keeps the name createViewHolder for itself). */
    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): WrapperViewHolder

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createItemViewHolder(parent, viewType).also {
        it.create()
        holders += it
    }

    override fun onBindViewHolder(holder: WrapperViewHolder, position: Int) = holder.bind(items[position].getViewModel())

    override fun getItemCount() = items.size

    override fun onViewAttachedToWindow(holder: WrapperViewHolder) {
        holder.start()
        holder.attach()
    }

    override fun onViewDetachedFromWindow(holder: WrapperViewHolder) {
        holder.stop()
        holder.detach()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        holders.forEach { it.destroy() }
        holders.clear()
    }
}
