package uk.co.valroro.disciple.core.repository.account.model.entity

/** A mailing list, and whether the member is on it. */
data class MailingItem(val id: String, val name: String? = null, val registered: Boolean = false)
