package billing

/** A plan that the paywall offers, under the comments screen's name. */
typealias PaywallItem = app.billing.domain.AccountSource
