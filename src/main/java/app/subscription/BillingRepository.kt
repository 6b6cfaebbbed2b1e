package app.subscription

/** The store as a home screen uses it: refreshed when the start-up state comes, released with the screen. */
interface BillingRepository {
    fun refresh()

    fun release()
}
