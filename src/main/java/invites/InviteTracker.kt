package invites

import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository

/** What the member does with their invitation link, counted for the analytics. */
class InviteTracker @Inject constructor(private val analyticsRepository: AnalyticsRepository) {
    fun trackCopy() = analyticsRepository.track("invite_link_copied", emptyMap())

    fun trackShare() = analyticsRepository.track("invite_link_shared", emptyMap())

    /** The wall that offered the invitation closed: the member left its group. */
    fun onClosed() = analyticsRepository.track("invite_wall_closed", emptyMap())
}
