package events

import app.billing.domain.AccountSource

/** A button of an event (tickets, stream, ...): where it leads, and the plans that it needs. */
data class EventButton(
    val id: String,
    val name: String,
    val url: String,
    val secret: Boolean,
    val requiredSubscriptions: List<AccountSource>
)
