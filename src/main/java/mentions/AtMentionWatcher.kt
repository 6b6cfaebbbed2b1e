package mentions

import app.autocomplete.AutoCompletionToken

/**
 * Interface representation of an [AtMentionWatcherImpl]
 * Provides a way to get query data from the underlying watcher,
 * along with the ability to convey changes to the watcher from a view
 */
interface AtMentionWatcher {
    /**
     * Resets the watcher
     */
    fun reset()

    /**
     * Get the stored string query from the watcher
     */
    fun getQuery(): String?

    /**
     * Sets the filter applied to [AutoCompletionToken] results
     */
    fun setResultFilter(filter: ((AutoCompletionToken) -> Boolean)?)

    /**
     * Sets the listener that receives a selected user id
     */
    fun setOnUserIdSelected(listener: (Long) -> Unit)

    /** The composer's names for the two above. */
    fun setOnMentionAdded(listener: (Long) -> Unit) = setOnUserIdSelected(listener)
    fun setFilter(filter: ((AutoCompletionToken) -> Boolean)?) = setResultFilter(filter)
}
