package uk.co.valroro.disciple.core.service.config.dto

import java.io.Serializable

/** The configuration file that ships with the app (res/raw/configuration.json). */
class JsonConfigurationDto(
    val settings: AppSettingsDto? = null,
    val registration: RegistrationDto? = null,
    val features: FeaturesDto? = null
)

class AppSettingsDto(val enterpriseDistribution: Boolean? = null)

class RegistrationDto(
    private val sentry: SentryDto? = null,
    private val legal: LegalDto? = null,
    private val loginUsingMagicLinks: Boolean? = null,
    val onboardingVideoUrl: String? = null,
    private val freeApplication: Boolean? = null
) {
    /** The community asks nothing of its members: no plan to hold. */
    fun freeApplication(): Boolean = freeApplication == true

    fun sentry(): SentryDto? = sentry
    fun legal(): LegalDto? = legal
    fun loginUsingMagicLinks(): Boolean = loginUsingMagicLinks == true
}

/** The legal documents that a member accepts, and the onboarding walkthrough. */
class LegalDto(
    val onboarding: LegalDocumentDto? = null,
    val privacyPolicy: LegalDocumentDto? = null,
    val termsConditions: LegalDocumentDto? = null
) : Serializable

class LegalDocumentDto(val id: Int? = null, val url: String? = null, val version: Int? = null) : Serializable

/** Which features the community has switched on. */
class FeaturesDto(private val registrationEnabled: Boolean? = null, private val messagingEnabled: Boolean? = null, private val hashtagsEnabled: Boolean? = null, private val gifUploadEnabled: Boolean? = null, private val emailNotificationEnabled: Boolean? = null, private val newMembersInActivityFeed: Boolean? = null, private val invitationLinkMoreMenu: Boolean? = null, private val hideSubscriptionSettings: Boolean? = null) {
    /** The settings show the member's plan even where the community is free. */
    fun hideSubscriptionSettings(): Boolean? = hideSubscriptionSettings

    /** The menu offers the member's invitation link. */
    fun invitationLinkMoreMenuEnabled() = invitationLinkMoreMenu == true

    /** The activity feed shows the community's new members. */
    fun areNewMembersInActivityFeedEnabled() = newMembersInActivityFeed == true

    /** The community sends its news by e-mail, which the wall offers. */
    val isEmailNotificationEnabled get() = emailNotificationEnabled == true

    fun registrationEnabled(): Boolean = registrationEnabled == true

    /** Whether members can write to each other in private conversations. */
    fun messagingEnabled(): Boolean = messagingEnabled == true

    /** The friends lists offer to message a friend. */
    fun friendsAndMessagingEnabled(): Boolean = messagingEnabled()

    /** Whether a text being written offers the hashtags that start with what is typed. */
    fun areHashtagsEnabled(): Boolean = hashtagsEnabled == true

    /** Whether a post may carry a GIF from the GIF search. */
    fun gifUploadEnabled(): Boolean = gifUploadEnabled == true
}

class SentryDto(val enabled: Boolean? = null, val tracesSampleRate: Double? = null)
