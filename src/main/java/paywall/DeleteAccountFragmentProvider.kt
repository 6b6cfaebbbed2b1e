package paywall

/** The screen where the member deletes the account, opened from the paywall. */
interface DeleteAccountFragmentProvider : FragmentProvider
