package uk.co.valroro.disciple.core.repository.account.model.entity

/** Which e-mails the member agreed to receive. */
data class MarketingPreferences(
    val newsletter2017: Boolean? = null,
    val newsletterDeals: Boolean? = null,
    val newsletterProduction: Boolean? = null,
    val newsletterEvent: Boolean? = null,
    val newsletterCampaign: Boolean? = null
) {
    /** The wall's digest reads them as the e-mail digest asks them (AccountRepository.updateDigestEmailStatus's order):
     *  the member gets it, and whether the card and the dialog may ask for it (until the member says no; the dialog
     *  also until it is answered: both its buttons send the first, `everything`). */
    val globalOptIn get() = newsletterProduction == true
    val globalOptInCanAsk get() = newsletterEvent != false
    val globalOptInCanAskModal get() = newsletterCampaign != false && newsletter2017 == null
}

/** The marketing preferences as the backend serves them. */
class MarketingPreferencesResponse(val preferences: MarketingPreferences? = null)
