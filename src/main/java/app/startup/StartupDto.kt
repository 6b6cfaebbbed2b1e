package app.startup

import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.deeplink.UnreadPostCounts

/** What the backend says at start-up (/api/v1/startup) about the member and the community. */
class StartupDto(
    val premium: Boolean? = null,
    val user: StartupUserDto? = null,
    @SerializedName("walkthrough_completed") val walkthroughCompleted: Boolean? = null,
    val eligiblePlans: List<EligiblePlanDto?>? = null,
    val offers: List<OfferDto>? = null,
    @SerializedName("notification_count_data") val notificationCountData: NotificationCountDataDto = NotificationCountDataDto()
) {
    /** The unread counts that the home shell's badges show. */
    class NotificationCountDataDto(
        @SerializedName("messaging_bubble_count") val messagingBubbleCount: Int = 0,
        /** The unread posts by group id. */
        val groups: UnreadPostCounts? = null
    )

    class StartupUserDto(
        @SerializedName("onboarding_completed") val onboardingCompleted: Boolean? = null,
        @SerializedName("is_staff") val isStaff: Boolean? = null,
        @SerializedName("is_verified") val isVerified: Boolean? = null
    )
    class EligiblePlanDto(val planName: String? = null)
    class OfferDto(val planName: String? = null, val isActive: Boolean = false)

    fun offerFor(planName: String): OfferDto? = offers?.firstOrNull { it.planName == planName }
}
