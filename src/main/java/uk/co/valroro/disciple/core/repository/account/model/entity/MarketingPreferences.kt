package uk.co.valroro.disciple.core.repository.account.model.entity

/** Which e-mails the member agreed to receive. */
data class MarketingPreferences(
    val newsletter2017: Boolean? = null,
    val newsletterDeals: Boolean? = null,
    val newsletterProduction: Boolean? = null,
    val newsletterEvent: Boolean? = null,
    val newsletterCampaign: Boolean? = null
)

/** The marketing preferences as the backend serves them. */
class MarketingPreferencesResponse(val preferences: MarketingPreferences? = null)
