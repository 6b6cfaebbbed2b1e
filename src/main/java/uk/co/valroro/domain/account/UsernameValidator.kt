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
    /** The change-name dialog's form: the same checks under the names that it gives them. */
    constructor(currentUsername: String?, maxLength: Int, callback: Callback) : this(currentUsername, maxLength, object : Listener {
        override fun onValid() = callback.onSuccess()
        override fun onOld() = callback.onQuestion()
        override fun onEmpty() = callback.onEmpty()
        override fun onTooShort() = callback.onInvalid()
    })

    interface Callback {
        fun onSuccess()
        fun onQuestion()
        fun onInvalid()
        fun onEmpty()
    }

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

    /** As [validate], where the member's name as it stands is no change. */
    fun validate(username: String?): Boolean = validate(username, false)

    private companion object {
        const val MIN_LENGTH = 3
    }
}
