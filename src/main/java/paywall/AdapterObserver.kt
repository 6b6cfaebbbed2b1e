/*
 * Registers an adapter data observer that runs one callback for any change to the adapter's data.
 * Each range notification (insert, remove, move, change) forwards to onChanged, so perform runs
 * once per notification. The observer is returned so the caller can unregister it later.
 */
package paywall

import androidx.recyclerview.widget.RecyclerView

fun <T : RecyclerView.ViewHolder> RecyclerView.Adapter<T>.registerDataObserver(perform: () -> Unit): RecyclerView.AdapterDataObserver {
    val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            perform()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            // Calls this observer's own onChanged, so perform runs for range events too.
            onChanged()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            onChanged()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount)
            onChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            onChanged()
        }
    }
    registerAdapterDataObserver(adapterDataObserver)
    return adapterDataObserver
}
