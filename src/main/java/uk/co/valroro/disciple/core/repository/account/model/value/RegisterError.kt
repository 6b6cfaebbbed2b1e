package uk.co.valroro.disciple.core.repository.account.model.value

import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Why a registration failed: the server's code for the e-mail address, where it was that. */
class RegisterError(val error: BasicError?) {
    /** The address is held by another account. */
    fun emailAlreadyTaken(): Boolean = error?.getError(EMAIL) == TAKEN

    /** Another fault with the address. */
    val isEmailError: Boolean get() = error?.getError(EMAIL) != null && !emailAlreadyTaken()

    private companion object {
        const val EMAIL = "email"
        const val TAKEN = "taken"
    }
}
