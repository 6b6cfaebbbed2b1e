package app.mvvm

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
  var isLoading = false

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    // Nothing here sets isLoading, so its owner must set and clear it. This return also skips the
    // visible-range broadcast.
    if (isLoading) return

    val firstVisibleItem = layoutManager.J()
    val visibleItemCount = layoutManager.b2()
    val totalItemCount = layoutManager.Y()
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
      onVisibleRangeChanged(manager.b2(), manager.e2())
    }
  }

  protected open fun onLoadMore() {}

  /** Called on scroll with the number of items remaining below the visible area. */
  protected open fun onApproachingEnd(itemsRemaining: Int) {}

  /** Called on scroll with the currently visible first and last item positions. */
  protected open fun onVisibleRangeChanged(firstVisible: Int, lastVisible: Int) {}
}
