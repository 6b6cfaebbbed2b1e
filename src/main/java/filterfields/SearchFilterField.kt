package filterfields

/** A filter that is on, off, or not set ([value] null). */
class SearchFilterField(val title: String?, var value: Boolean? = null)
