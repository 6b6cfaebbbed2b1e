/*
 * Immutable post model shown on the wall, identified through id as an Identifiable. Every lock
 * query is derived from requiredPlans.
 */
package app.posts

import app.viewmodel.Identifiable
import app.billing.domain.AccountSource

data class WallPost (
        override val id: String,
        val metadata: PostInfo,
        val paragraph: PostContent,
        val author: Author,
        val buttons: List<ActionButton>,
        val links: List<ExternalLink2>,
        val imageLink: DeepLinkPayload,
        val media: List<MediaItem2>,
        val poll: Poll2?,
        val isLoading: Boolean,
        val requiredPlans: List<AccountSource>
) : Identifiable {

    /**
     * An empty list means the post is open to everyone.
     */
    fun hasRequiredPlans(): Boolean = requiredPlans.isNotEmpty()

    /** The comment composer's names: whether a plan is needed to comment, and which. */
    fun isLocked() = hasRequiredPlans()
    /**
     * Returns the same list as requiredPlans and paywalls.
     */
    fun lockInfo() = requiredPlans
    val paywalls: List<AccountSource> get() = requiredPlans
}
