/*
 * Callbacks for dismissal, time changes and hashtag clicks; only onTimeChanged has an empty
 * default.
 */
package app.model

interface SegmentListener {

    fun onDismiss()

    fun onTimeChanged(timestampInMillis: Long) {}

    fun onHashtagClicked(hashtag: String)
}
