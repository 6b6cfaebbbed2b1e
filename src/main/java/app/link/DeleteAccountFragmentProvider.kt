package app.link

/** Hears that the member took the link out of the comment they write. */
interface DeleteAccountFragmentProvider {
    fun onClear()
}
