package resource

/**
 * A list's state as a screen shows it: the items known so far, and whether they are loading,
 * loaded, refreshed or failed to load more.
 */
sealed class Resource<T>(open val data: List<T>) {
    val items: List<T> get() = data

    data class Success<T>(override val data: List<T>) : Resource<T>(data)
    data class Loading<T>(override val data: List<T>) : Resource<T>(data)
    data class Loaded<T>(override val data: List<T>) : Resource<T>(data)
    data class Refreshed<T>(override val data: List<T>) : Resource<T>(data)
    data class Error<T>(override val data: List<T>, val error: Throwable? = null) : Resource<T>(data)
}
