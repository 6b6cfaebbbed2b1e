package listeners

/** A tap on a page of a pager, by the page's position. */
interface PageChangeListener {
    fun onPageChanged(position: Int)
}
