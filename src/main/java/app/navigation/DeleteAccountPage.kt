package app.navigation

/** The delete-account page: whether the member still holds a plan, and where the store manages it. */
data class DeleteAccountPage(val hasSubscription: Boolean, val manageUrl: String?)
