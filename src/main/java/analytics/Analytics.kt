package analytics

import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository

/** The app's own events, reported by the parts that have no injected repository at hand. */
object Analytics {
    @Volatile private var repository: AnalyticsRepository? = null

    fun attach(repository: AnalyticsRepository) {
        this.repository = repository
    }

    fun track(event: Event) {
        repository?.track(event.key, emptyMap())
    }
}

enum class Event(val key: String) {
    /** The member tapped the bottom bar's tab that was already open, going back to its first screen. */
    TAB_RESELECTED("tab_reselected")
}
