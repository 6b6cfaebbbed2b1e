package uk.co.valroro.domain.account

/**
 * Checks a username as the member types it: not empty, at least [MIN_LENGTH] characters and at
 * most [maxLength], and, unless that is allowed, other than the one the member already has.
 */
class UsernameValidator(
    private val currentUsername: String?,
    private val maxLength: Int,
    private val listener: Listener
) {
    interface Listener {
        fun onValid()
        fun onOld()
        fun onEmpty()
        fun onTooShort()
    }

    /** Tells the listener what it found; true when the name may be saved. */
    fun validate(username: String?, allowUnchanged: Boolean): Boolean {
        val name = username?.trim().orEmpty()
        return when {
            name.isEmpty() -> false.also { listener.onEmpty() }
            name.length < MIN_LENGTH || name.length > maxLength -> false.also { listener.onTooShort() }
            !allowUnchanged && name == currentUsername -> false.also { listener.onOld() }
            else -> true.also { listener.onValid() }
        }
    }

    private companion object {
        const val MIN_LENGTH = 3
    }
}
