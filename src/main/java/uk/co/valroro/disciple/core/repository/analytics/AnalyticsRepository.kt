package uk.co.valroro.disciple.core.repository.analytics

/** What the member does in the app, counted for the community's analytics. */
interface AnalyticsRepository {
    fun trackDeepLink(link: String?, type: String)

    fun track(name: String, properties: Map<String, String>)
}
