package uk.co.valroro.disciple.core.kernel.model.value

import retrofit2.HttpException

/**
 * An error to show: the HTTP status (0 when there is none) and the message.
 */
open class BasicError(val errorCode: Int = 0, val errorMessage: String? = null) {
    constructor(error: Throwable) : this((error as? HttpException)?.code() ?: 0, error.message)

    override fun toString() = "BasicError($errorCode, $errorMessage)"
}
