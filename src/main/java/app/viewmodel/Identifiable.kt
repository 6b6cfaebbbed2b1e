package app.viewmodel

/** A view model that a list tells apart from the others by its id. */
interface Identifiable {
    val id: String
}
