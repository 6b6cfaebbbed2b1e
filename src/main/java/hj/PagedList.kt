package hj

/** One or more pages of a list, and the address of the next page (null: none). */
data class PagedList<T>(val items: List<T>, val nextPage: String?)
