package invites

import app.account.AccountRepository
import javax.inject.Inject
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository

/** What the member does with their invitation link, counted for the analytics. */
class InviteTracker @Inject constructor(private val analyticsRepository: AnalyticsRepository, private val accountRepository: AccountRepository) {
    fun trackCopy() = analyticsRepository.track("invite_link_copied", emptyMap())

    fun trackShare() = analyticsRepository.track("invite_link_shared", emptyMap())

    /** The wall that offered the invitation closed: the member left its group. */
    fun onClosed() = analyticsRepository.track("invite_wall_closed", emptyMap())

    /** The menu's invitation entry was tapped. */
    fun trackMenuShown() = analyticsRepository.track("invite_menu_shown", emptyMap())

    /** The member's invitation link, as last fetched ([refreshInviteLink]). */
    @Volatile var inviteLink: String? = null
        private set

    /** Fetches the member's invitation link again, as the menu shows. */
    fun refreshInviteLink() {
        accountRepository.fetchReferralInviteLink().subscribe({ result -> result.fold({ }, { inviteLink = it.invite_link?.url }) }, { })
    }
}
