package app.mvvm

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
  var isLoading = false

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    // Nothing here sets isLoading, so its owner must set and clear it. This return also skips the
    // visible-range broadcast.
    if (isLoading) return

    val firstVisibleItem = layoutManager.childCount
    val visibleItemCount = layoutManager.findFirstVisibleItemPosition()
    val totalItemCount = layoutManager.itemCount
    // With firstVisibleItem 10, visibleItemCount 5 and totalItemCount 20, this passes 5 to
    // onApproachingEnd.
    val lastVisibleItem = firstVisibleItem + visibleItemCount

    // Fires on every scroll event at the end until isLoading is set.
    if (lastVisibleItem >= totalItemCount) {
      onLoadMore()
    } else {
      onApproachingEnd(totalItemCount - lastVisibleItem)
    }

    // Broadcast visible range
    val manager = recyclerView.layoutManager
    if (manager is LinearLayoutManager) {
      onVisibleRangeChanged(manager.findFirstVisibleItemPosition(), manager.findLastVisibleItemPosition())
    }
  }

  protected open fun onLoadMore() {}

  /** Called on scroll with the number of items remaining below the visible area. */
  protected open fun onApproachingEnd(itemsRemaining: Int) {}

  /** Called on scroll with the currently visible first and last item positions. */
  protected open fun onVisibleRangeChanged(firstVisible: Int, lastVisible: Int) {}
}
