package app.recycler

/** What a list screen hands to its [uk.co.valroro.view.DiscipleRecyclerView] to hear from it. */
interface RecyclerListener {
    /** The row at [position] was picked. */
    fun onItemSelected(position: Int) {}

    /** No row is picked any more. */
    fun onSelectionCleared() {}
}
