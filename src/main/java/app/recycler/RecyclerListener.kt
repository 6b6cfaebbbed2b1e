package app.recycler

/** What a list screen hands to its [uk.co.valroro.view.DiscipleRecyclerView] to hear from it. */
interface RecyclerListener
